/*
 * Shows one audio playlist in a RecyclerView and controls playback by sending intents to
 * AudioService and binding to it, while a bound AudioCacheService tracks downloaded tracks. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio629699_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the activity's playlist and the service's playlist. onStart binds the services and
 * registers receivers, and onStop undoes this and saves the playlist. Context menu actions cover
 * track info, sharing, caching and ringtones, and ringtones must first pass write-settings and
 * storage permission checks.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.Manifest;
import android.app.AlertDialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter's track-click
 * and context-menu listener, so row taps arrive in onTrackClick and row menus are built in
 * onCreateTrackContextMenu.
 */
public class Audio629699 
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean DEBUG = true;
	
	//
	// Protected members
	//
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to record and restore the first fully
	 * visible row across visits.
	 */
	protected LinearLayoutManager layoutManager;

	//
	// Private members
	//
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. updateSeekBar
	 * and the Stopped broadcast compare it with the no_track string to decide whether to overwrite
	 * the title. It is saved in instance state and reapplied in onCreate.
	 */
	private String statusText;
	/**
	 * Looked up lazily and cached; updatePlayPauseButtons shows this or pauseButton and hides the
	 * other.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it,
	 * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for a newly opened
	 * track.
	 */
	int trackInfoScrollY = 0;
	/**
	 * Track whose info is being fetched behind the progress dialog. A non-null value restored from
	 * saved state makes onCreate load the saved playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Background task fetching track info. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml refuses a URI equal to this value, so a live stream with that URL opens the info
	 * dialog with empty metadata instead of being queried. It is saved and restored under the key
	 * LastBad7Html. Declared volatile, so a write made on one thread is visible to reads on
	 * others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open. That dialog's OK and cancel listeners clear it,
	 * and onPrepareDialog and onSaveInstanceState check it.
	 */
	boolean showingTrackInfo = false;
	/**
	 * Requests that track 0 be played once the playlist and the service are both ready. onCreate
	 * sets it only for a fresh launch that does not come from the notification, and refreshList or
	 * onServiceConnected consumes it.
	 */
	private boolean autoPlayPending = false;
	/**
	 * Remembers that the refresh spinner was requested before the options menu created
	 * refreshMenuItem, so onCreateOptionsMenu starts the spinner then. Saved in instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Refresh action item. It stays null until onCreateOptionsMenu runs, and it is also null when
	 * the refresh action was removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. It decides between
	 * loading through the playlist manager and building from resources, and it gates the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These six strings fill the track info dialog. In onPrepareDialog, a null or empty string
	 * hides its heading, divider line and text, except the title, which falls back to
	 * track_has_no_title. All six are saved and restored with instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog for the track info dialog and refilled by onPrepareDialog
	 * each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Background color of the music controls, taken from onToolbarSwatchReady.
	 */
	private int toolbarColor;
	//
	private String getListeningText(AudioItem item) {
		//
		String listeningText = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = (null != album && album.length() > 0);
				boolean gotArtist = (null != artist && artist.length() > 0);
				boolean gotYear = (null != year && year.length() > 0);
				// The parentheses appear only if at least one of album, artist or year is
				// non-empty, with a comma only between parts that are present.
				if (gotAlbum || gotArtist || gotYear) {
					title += " (";
					if (gotAlbum) {
						title += album;
						if (gotArtist)
							title += ", " + artist;
						if (gotYear)
							title += ", " + year;
					}
					else if (gotArtist) {
						title += artist;
						if (gotYear)
							title += ", " + year;
					}
					else if (gotYear)
						title += year;
					title += ")";
				}
				//  If the item's URI is shareable, add it
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				listeningText = title;
			}
			else {
				// With no title, the URL alone becomes the text; if the URL is empty too, the text
				// stays empty.
				String uri = item.url;
				if (null != uri && uri.length() > 0) {
					listeningText = item.url;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}
	//
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		// Types 1, 2 and 3 stand for ringtone, notification and alarm, and they double as the
		// permission request code. The type and the track are stored first because the dialog
		// callbacks, onRequestPermissionsResult and onActivityResult all work from these fields.
		// If storage write permission is already granted, the ringtone is set at once and the
		// pending values are cleared. Otherwise a rationale dialog or a direct permission request
		// follows.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = index;
		int writePermission = ContextCompat
				.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (PackageManager.PERMISSION_GRANTED != writePermission) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    // A rationale is shown first, and only its OK button goes on to request the
			    // permission.
			    showConfirmDialog(getString(R.string.file_save_permission_request),
			                new DialogInterface.OnClickListener() {
					@Override
			public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type is the request code, so onRequestPermissionsResult
							// maps cases 1 to 3 back to the ringtone kind.
							ActivityCompat
								.requestPermissions(
										Audio629699.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							            pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel, or any other button, drops the pending request, so nothing
							// resumes later.
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
			
				},
			    new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				//  The result arrives in onRequestPermissionsResult()
				ActivityCompat
					.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			            ringtoneType);
			}
		}
		else {
			// A type other than 1, 2 or 3 sets nothing but still clears the pending values.
			switch (ringtoneType) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	/**
	 * Stores the type and the track, then asks the user to open the system screen that grants
	 * permission to change system settings. That screen is started with request code 50, which
	 * onActivityResult checks before resuming through setRingtoneWithPermission. Declining or
	 * cancelling the dialog clears the pending values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					// Action string of the system write-settings screen; the package URI opens it
					// for this app.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	private Toast toast = null;
	//
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	//
	private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file, passing maxAge as
        // MAX_AGE_MILLISECS. onCreate passes 0 when restoring track-info state and one day
        // otherwise. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.action.LOAD", null, this, Audio629699_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629699_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}
	private boolean notificationEnabled = true;
	/**
	 * Called with fetched stream metadata, which may be the empty instance. The task and the
	 * pending item are cleared at once. The dialog work is then posted to the handler so it runs
	 * on the UI thread: the progress dialog is removed, the fields are refilled and the info
	 * dialog is shown. Artist, album and year are reset to empty, so their sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		//  
		if (null != handler) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					trackInfoTitle = item.title;
					String shoutcastInfo = "";
					// Compared by reference with the empty instance; only real metadata adds the
					// song title and the status lines.
					if (null != metadata && metadata != ShoutcastMetadata.empty()) {
						// The song title is appended after a blank line, using the platform line
						// separator.
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle += newLine + newLine + metadata.getSongTitle();
						// A status of 0 reads as offline, and any other value reads as online.
						boolean online = (0 != metadata.status);
						shoutcastInfo =
								getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}
	/**
	 * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null URI passes.
	 */
	private boolean isNewHtml(String uri) {
		return null != uri && !uri.equals(lastBadHtml);
	}
	/**
	 * SHUFFLE tints the current icon with the accent color. SEQUENTIAL, and any other mode through
	 * the shared default, resets the shuffle drawable and tints it with the inactive tintColor.
	 * Nothing happens when the indicator is not in the layout.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffle) {
			int color;
			switch (mode) {
			case SHUFFLE:
				color = accentColor;
				shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			default:
			case SEQUENTIAL:
				shuffle.setImageDrawable(
						getResources()
							.getDrawable(
									R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, persists the mode name under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (null != this.playlist) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist currentPlaylist = null;
		if (this.audioService != null)
			currentPlaylist = this.audioService.getPlaylist();
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (null != playlist) {
					// When shuffling, the service list is reshuffled only if its order differs
					// from the list just shuffled above. If both are the same object, or they
					// already have the same order, it is left alone.
					if (!currentPlaylist.hasSameOrder(playlist))
						currentPlaylist.shuffle();
				}
				else
					currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously. getShuffleMode reads this key first, so the stored
				// value decides later toggles.
				editor.commit();
			}
		}
		//  Display a toast if there is a message to show.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	/**
	 * A single Toast is created on first use and reused, with its text replaced on each call. Null
	 * or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (null != text && text.length() > 0) {
			if (null == toast)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS shows the repeat icon, both in the accent
	 * color. OFF, and any other mode, shows the repeat icon in tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeat) {
			int color;
			switch (mode) {
			case ONE_TRACK:
				repeat.setImageDrawable(
						getResources()
							.getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(
						getResources()
							.getDrawable(
								R.drawable.ic_repeat_black_24dp));
				// The accent filter set right after this replaces it, so the accent color is what
				// shows.
				repeat.setColorFilter(
						ThemeUtils.resolveColor(
								this,
								R.attr.colorPrimary));
				color = accentColor;
				repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			default:
			case OFF:
				repeat.setImageDrawable(
						getResources()
							.getDrawable(
								R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Pushes the mode to the service and to the activity's playlist, updates the indicator,
	 * persists the mode name under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		//  Display a toast if there is a message to show.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	/**
	 * OK and Cancel both go to the same listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. cancelListener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Row taps with a negative position are ignored; any other position plays the tapped track
	 * through playTrack.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Each added item uses its group id for the action and its item id for the track position, and
	 * onContextItemSelected reads both back. The groups are 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 12 download, 13 cancel download and 19 delete from cache.
	 * Track info needs a non-null item, the ringtone needs telephony, and the three cache actions
	 * need a cacheable item. An invalid position adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			if (item != null && item.isCacheable()) {
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}
	/**
	 * Each run flips the current-time view between visible and hidden, using blinking as the
	 * phase. It starts when playback is paused on this playlist. stopTitleBlink stops it and makes
	 * the view visible again.
	 */
	private BlinkController titleBlinker = new BlinkController(
			new Runnable() {
				public void run() {
					if (null != currentTimeView) {
						currentTimeView.setVisibility(
								blinking ? View.VISIBLE : View.INVISIBLE);
						blinking = !blinking;
					}
				}
			});
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blink: true makes the next run show the view, and false makes it hide the view.
	 */
	private boolean blinking = false;
	/**
	 * Looks up the total-time view on first use and caches it; the text is dropped when the layout
	 * has no such view.
	 */
	private void setTotalTimeText(String text) {
		if (null == totalTimeView)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Display rotation read in onCreate, or -1 if no display was found.
	 */
	private int rotation = -1;
	//
	private void playTrack(int index) {
		// Marks the index as current on the activity's playlist. Playback starts only if the
		// adapter yields an item and the service reference exists. The service then receives this
		// playlist with start index 0 and autoplay off, and a play intent carries TRACK_INDEX. If
		// the service is not yet bound, the same intent is used to bind it and onServiceConnected
		// refreshes the seek bar; otherwise the seek bar is refreshed now.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem item = (null != adapter) ? (AudioItem) adapter.getItem(index) : null;
		if (null != item && null != this.audioService) {
			AudioService audioService = this.audioService;
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(
					"com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
	//
	private void setCurrentTimeText(String text) {
		// Same lazy lookup as setTotalTimeText. This is also the view that the blinker hides and
		// shows.
		if (null == currentTimeView)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}
	//
	private static String getEventName() {
		// Always returns audio_event.
		return ("Audio".toLowerCase()) + "_event";
	}
	//
	int appNameResId = -1;
	//
	private String getRingtoneTypeName(int type) {
		// Maps the three RingtoneManager types to their label strings. Any other value throws
		// IllegalArgumentException, so callers pass only those three.
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
	//
	private void setRingtone(int index, int type) {
		// Checks, in order, that external storage is mounted, that a playlist exists, that the
		// index yields an item, that the item is not a live stream, and, for the ringtone type,
		// that the device has telephony. The first failure shows a long toast and returns.
		// Otherwise SetRingtoneService receives the item, the playlist folder and the type. For
		// example, a notification sound passes on a device without telephony, but a ringtone is
		// refused there.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (null == item) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	//
	private void setTrackTitle(String title) {
		// statusText is updated even when the title view cannot be found, so comparisons and saved
		// state still see the latest text.
		statusText = title;
		if (null == titleView)
			titleView = (TextView) findViewById(R.id.track_title);
		if (null != titleView) {
			titleView.setText(title);
		}
	}
	/**
	 * Cleared in playTrack and onStop so that the view is looked up again.
	 */
	private TextView titleView;
	/**
	 * Starts a fresh expansion. It builds an AUTOMATIC playlist for the playlist path with the
	 * current shuffle and repeat modes and hands it to the manager. It then sends EXPAND with the
	 * ids of the file, title, description and type arrays, the file name and the
	 * save-after-expanding flag. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio629699_PlaylistManager.class);
		//  Create the playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio629699/playlist_30";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		//  Carry over the current shuffle and repeat modes.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		//
		expander.ownerClassName = getClass().getName();
		// The manager's current playlist is set before the intent is sent, and
		// PlaylistManagerReceiver later reads the result back through getCurrentPlaylist.
		Audio629699_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio629699_track_files);
		intent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio629699_track_titles);
		intent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio629699_track_descriptions);
		intent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio629699_track_types);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629699_playlist.json");
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
	}
	/**
	 * Hands the activity's playlist to the manager through the same static setter, then asks the
	 * manager to save it to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.action.SAVE", null, this, Audio629699_PlaylistManager.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629699_playlist.json");
		Audio629699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, then
	 * restores the saved scroll position. With both the playlist and the service present, it makes
	 * the one pending autoplay attempt. An explicit autoPlayTrack wins over autoPlayPending, which
	 * plays track 0. Playback starts only if the service is stopped, or paused on a different
	 * playlist. For example, returning while a track of this playlist is paused leaves it paused.
	 * Without the service, the flags survive for onServiceConnected.
	 */
	private void refreshList() {
		if (null == recyclerView)
			return;
		//
		if (null == recyclerView.getAdapter())
			recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						this.playlist,
						R.layout.audio_list_row_audio629699));
		else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (null != adapter)
                adapter.setPlaylist(playlist);
		}
        restoreListPosition();
		if (null != this.playlist && null != this.audioService) {
			if (autoPlayTrack >= 0) {
	            boolean playlistIsCurrent = playlist.isSamePlaylist(this.audioService.getPlaylist());
	            if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsCurrent)) {
	                playTrack(autoPlayTrack);
	            }
	            autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
	            boolean playlistIsCurrent = playlist.isSamePlaylist(this.audioService.getPlaylist());
	            if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsCurrent)) {
	                playTrack(0);
	            }
			}
			else
				return;
			// Cleared after one attempt, whether or not playback started.
			autoPlayPending = false;
		}
	}
	/**
	 * Shared preferences file for the shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences(
        		"com.rentafen.fayrouz.fai_rouz.AudioActivity",
        		Context.MODE_PRIVATE);
	}
	/**
	 * loadRepeatMode supplies OFF when the key is absent and returns null only if getPrefs does,
	 * so the playlist and service fallbacks below apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		//  Repeat mode is in shared preferences
		Playlist.RepeatMode mode = loadRepeatMode();
		if (null == mode) {
			//  Get it from the playlist or service
			if (null != this.playlist)
				mode = this.playlist.repeatMode;
			else if (null != this.audioService)
				mode = this.audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	/**
	 * loadShuffleMode supplies SEQUENTIAL when the key is absent and returns null only if getPrefs
	 * does, so the playlist and service fallbacks apply only then.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		//  Shuffle mode is in shared preferences
        Playlist.ShuffleMode mode = loadShuffleMode();
		if (null == mode) {
			//  Get it from the playlist or service
			if (null != this.playlist)
				mode = this.playlist.shuffleMode;
			else if (null != this.audioService)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * Playlist.RepeatMode.valueOf throws IllegalArgumentException if the stored name is not a
	 * constant of the enum; setRepeatMode stores only mode names.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}
	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}
    /**
     * Reads listIndex from the activity-private preferences, using 0 if it was never saved, and
     * scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
	        int index = prefs.getInt("listIndex", 0);
	        if (null != layoutManager)
	        	layoutManager.scrollToPosition(index);
        }
    }
    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), together
     * with the playlist's player state and current track. Nothing is saved before onCreate has set
     * the layout manager.
     */
    private void saveListPosition() {
    	//  Find the first visible position
        int index = -1;
        if (this.layoutManager != null)
        {
        	index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (index == -1)
	        	index = 0;
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (null != prefs) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (null != editor) {
			        editor.putInt("listIndex", index);
			        if (null != playlist) {
				        editor.putString("playerState", this.playlist.playerState.name());
				        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
			        }
			        editor.commit();
		        }
	        }
        }
	}
	/**
	 * True only when the service reference and the playlist both exist and the service holds the
	 * same playlist. Most UI updates driven by the service are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return
			null != audioService &&
			null != playlist &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
    /**
     * Settings.System.canWrite exists from API 23. On older versions, writing system settings
     * needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
    	//  Only API level >= 23 requires runtime check
    	if (Build.VERSION.SDK_INT >= 23) {
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means there is
     * no phone radio.
     */
    private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return
    		null == tm ||
    		TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
    }
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
	 */
	private static boolean isExternalStorageMounted() {
    	return Environment
    			.MEDIA_MOUNTED
    				.equals(
    					Environment.getExternalStorageState());
    }
    /**
     * Replaces the refresh action with a ProgressBar. Before the menu exists, it sets
     * progressWhenReady instead, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (null != refreshMenuItem) {
        	MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        	progressWhenReady = false;
        }
        else
        	progressWhenReady = true;
	}
    /**
     * Clears the action view so the plain refresh action shows again, and cancels any deferred
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (null != refreshMenuItem)
			MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
	}
    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist; otherwise the play button shows. For example, while another playlist is playing,
     * this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingCurrentPlaylist();
		if (null == playButton)
			playButton = (ImageButton) findViewById(R.id.play);
		if (null != playButton) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (null != pauseButton) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private SeekBar seekBar;
    /**
     * Looks up the seek bar again on every call. When the service plays this playlist, the bar is
     * enabled and filled from the service: max and total come from getDuration, and a position of
     * -1 shows as 0:00. The title comes from getNowPlayingText only while no title or the no_track
     * text is showing. progressUpdater is scheduled while playing. Otherwise the bar, the times
     * and the title return to their idle state, blinking stops and all rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
	      	if (null != audioService && isPlayingCurrentPlaylist()) {
		    			seekBar.setEnabled(true);
		      			if (audioService.hasTrack()) {
				            seekBar.setMax(audioService.getDuration());
				            if (null == titleView ||
				            	null == statusText ||
				            	statusText.equals(getString(R.string.no_track)))
				            	setTrackTitle(audioService.getNowPlayingText());
		            		int position = audioService.getCurrentPosition();
		            		if (position != -1) {
			                    seekBar.setProgress(position);
			                    setCurrentTimeText(TimeFormatter.format(position));
		            		}
		            		else {
			                    seekBar.setProgress(0);
			                    setCurrentTimeText("0:00");
		            		}
	                    	int total = audioService.getDuration();
	                    	setTotalTimeText(
	                    			(-1 != total) ? TimeFormatter.format(total) : "0:00");
		      				if (audioService.isPlaying()) {
		                        // progressUpdater reposts itself every 1000 ms for as long as the
		                        // service reports playing.
		                        seekBar.postDelayed(progressUpdater, 1000);
		      				}
		      			}
		      			else
		                    seekBar.setProgress(0);
		                seekBar.setOnSeekBarChangeListener(
		                	new SeekBar.OnSeekBarChangeListener() {
								//
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									// fromUser excludes programmatic setProgress calls, so only
									// drags seek. A drag while another playlist is playing moves
									// the time text without seeking.
									if (fromUser && null != audioService) {
										if (isPlayingCurrentPlaylist())
											audioService.seekTo(progress);
										setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
								//
								public void onStartTrackingTouch(SeekBar seekBar) {
								}
								//
								public void onStopTrackingTouch(SeekBar seekBar) {
								}
		                	});
		      			// Play and pause visibility follows the service's actual playing state.
		      			updatePlayPauseButtons(audioService.isPlaying());
	            }
	            else
	            {
	    			seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
		            setTrackTitle(getString(R.string.no_track));
		            stopTitleBlink();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (null != adapter)
		            	adapter.notifyDataSetChanged();
	            }
	        }
    }
    //
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	//
	private int autoPlayTrack = -1;
	/**
	 * On connection, takes the service from the binder and reconciles the playlists. If the
	 * service already holds the same non-empty playlist, the activity adopts the service's object,
	 * so both share order and current index. If the service list is null or empty, the activity's
	 * list is handed over instead. A different non-empty service list is left untouched. Pending
	 * autoplay then follows the same rule as refreshList, and the indicators are refreshed from
	 * the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		//
		public void onServiceConnected(ComponentName component, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
            updateSeekBar();
            // A paused track of this playlist starts the blinking time display.
            if (audioService != null &&
            	isPlayingCurrentPlaylist() &&
            	audioService.getState() == AudioService.PlaybackState.Paused) {
            	if (titleBlinker != null) {
            		titleBlinker.start();
            	}
            }
            // Skipped while the activity has no playlist; refreshList then handles autoplay once
            // the playlist arrives.
            if (playlist != null && audioService != null) {
            	Playlist playlist = audioService.getPlaylist();
            	if (playlist != null && playlist.size() != 0) {
            		if (Audio629699.this.playlist.isSamePlaylist(playlist)) {
	            		//  Use service playlist
	            		Audio629699.this.playlist = playlist;
	                    audioService.startIndex = 0;
	                    audioService.setAutoPlay(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    if (null != adapter)
	                    	adapter.setPlaylist(playlist);
            		}
            	}
            	else {	
                    audioService.setPlaylist(Audio629699.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
            	}
	            // As in refreshList, autoplay starts only if the service is stopped, or paused on a
	            // different playlist.
	            boolean playlistIsCurrent = Audio629699.this.playlist.isSamePlaylist(audioService.getPlaylist());
	            // Example: a service paused on this same playlist gives canAutoPlay false, so
	            // reopening the screen does not restart it. A stopped service, or one paused on
	            // another playlist, gives true.
	            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent);
	            if (autoPlayTrack >= 0) {
	                if (canAutoPlay)
	                    playTrack(autoPlayTrack);
	                // Both flags are cleared after one attempt, so a later reconnect does not play
	                // again.
	                autoPlayTrack = -1;
	                autoPlayPending = false;
	            }
	            else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
	            }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}
		//
		public void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * On connection, the cache service gets the shared cache file name and then this activity's
	 * cache file name to merge. Until this runs, audioCacheService is null, and the cache actions
	 * in onContextItemSelected send intents to AudioCacheService instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		//
		public void onServiceConnected(ComponentName component, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio629699_cache.dat");
		}
		//
		public void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Refreshes the bar and the current time from the service, showing 0:00 for a position of -1.
	 * It stops rescheduling itself once the service is no longer playing, or when the service or
	 * seek bar reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (null != audioService) {
	            if (null != seekBar) {
	            	int position = audioService.getCurrentPosition();
	            	if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
	            	}
	            	else {
	            		seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
	            	}
	                if (audioService.isPlaying())
	                    seekBar.postDelayed(progressUpdater, 1000);
	            }
			}
		}
	};
	/**
	 * True from the bind call until onStop. It keeps onStart from binding again while a connection
	 * is still on its way.
	 */
	private boolean serviceBinding = false;
	/**
	 * Inflates the music controls, wires up the buttons and the list, and restores saved dialog
	 * and title state. It then obtains a playlist. If the manager is idle, an expandable playlist
	 * is loaded through the manager, and a plain one is built from resources and shown at once. If
	 * the manager is busy, the running operation is left alone, and the spinner restarts only
	 * while it is expanding. Finally it sets the volume stream, loads the ad, records the rotation
	 * and applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle b) {
		//
		super.onCreate(b);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629699_activity_title);
	        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	        if (null != stub) {
		        stub.setLayoutResource(R.layout.music_controls);
		        // NO_ID keeps the inflated layout's own id rather than replacing it.
		        stub.setInflatedId(View.NO_ID);
		        View inflated = stub.inflate();
		        if (null == inflated)
		        	stub.setVisibility(View.GONE);
	        }

		//Playback related UI
	    //  Play button click handler
	    if (null == playButton)
	    	playButton = (ImageButton) findViewById(R.id.play);
	    if (null != playButton)
	    	playButton.setOnClickListener(this);
	    //  Pause button click handler
	    if (null == pauseButton)
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (null != pauseButton)
	    	pauseButton.setOnClickListener(this);
	    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	    if (null != prevButton)
	    	prevButton.setOnClickListener(this);
	    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	    if (null != nextButton)
	    	nextButton.setOnClickListener(this);
	    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (null != shuffle)
	    	shuffle.setOnClickListener(this);
	    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (null != repeat)
	    	repeat.setOnClickListener(this);
	    //  (Playlist UI)
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // AppInfo supplies the app name resource that share text falls back to.
	    if (appNameResId == -1)
	    	appNameResId = AppInfo.getAppNameResId(this);
	    boolean autoPlayStopPlayback = false;
	    // These keys match the ones written in onSaveInstanceState.
	    if (null != b) {
	        showingTrackInfo = b.getBoolean("ShowingTrackInfo");
	     	lastBadHtml = b.getString("LastBad7Html");
	      	pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
	      	// A restored pending track-info fetch makes the loadPlaylist call below use a maximum
	      	// age of 0.
	      	autoPlayStopPlayback = autoPlayStopPlayback || (pendingItem != null);
	      	trackInfoTitle = b.getString("TrackInfoTitle");
	      	trackInfoAlbum = b.getString("TrackInfoAlbum");
	      	trackInfoArtist = b.getString("TrackInfoArtist");
	      	trackInfoYear = b.getString("TrackInfoYear");
	      	trackInfoShoutcast = b.getString("TrackInfoShoutcast");
	      	trackInfoDescription = b.getString("TrackInfoDescription");
	        trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
	        statusText = b.getString("StatusText");
	        if (null != statusText)
	        	setTrackTitle(statusText);
	        progressWhenReady = b.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = b.getBoolean("NeedRefreshAction");
	        playlistExpandable = b.getBoolean("PlaylistIsExpandable");
	    }
        Intent intent = getIntent();
        boolean sticky = false;
        if (null != intent) {
        	// AutoPlayTrack names a track to play on open, or -1 for none; fromNotification marks
        	// a launch from the playback notification.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	sticky = intent.getBooleanExtra("fromNotification", false);
        }
      	// Autoplay of track 0 is only for a fresh launch. A recreation passes a bundle and a
      	// notification launch sets sticky, and either one leaves playback alone.
      	autoPlayPending = !sticky && (b == null);
        // A load or expansion already running in the manager is not started a second time.
        if (!Audio629699_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio629699_track_types, R.array.Audio629699_track_files);
		    if (playlistExpandable) {
		        needRefreshAction = true;
		        //  See if any previously expanded playlists are saved
	    		long maxAge = showingTrackInfo || autoPlayStopPlayback ? 0 : DateUtils.DAY_IN_MILLIS;
		        loadPlaylist(maxAge);
		    }
		    else {
		    	// A non-expandable playlist is built straight from the resource arrays and shown
		    	// without the manager.
		    	final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.path = "Audio629699/playlist_30";
		        //  Create the playlist
		    	final Playlist.PlaylistExpander filled = expander.withResources(
		    			this,
		    			R.array.Audio629699_track_files,
		    			R.array.Audio629699_track_titles,
		    			R.array.Audio629699_track_descriptions,
		    			R.array.Audio629699_track_types);
		    	filled.loadMode = Playlist.LoadMode.AUTOMATIC;
		        //  Carry over the current shuffle and repeat modes.
		        filled.shuffleMode = getShuffleMode();
		        filled.repeatMode = getRepeatMode();
		        filled.ownerClassName = this.getClass().getName();
		    	playlist = filled.build();
		    	refreshList();
		    }
        }
	    else {
	    	// Without saved state, the expandable flags are computed here; with saved state, they
	    	// were already restored above.
	    	if (null == b) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio629699_track_types, R.array.Audio629699_track_files);
	    	    needRefreshAction = playlistExpandable;
	    	}
	    	if (Audio629699_PlaylistManager.isExpanding(this))
	            startRefreshSpinner();
	    }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != d)
        	rotation = d.getRotation();
        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }
	/**
	 * The list shown by the adapter. Manager broadcasts replace it, and so does the service's own
	 * object when the service holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Reconciles, off the UI thread, the cache service's records for each playlist track with the
	 * files on disk and with the service's playback state, and redraws the list when anything
	 * changed. The activity field must be set before execute, because doInBackground dereferences
	 * it directly. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		//
		Audio629699 activity;
		//
		@Override
		protected final Object doInBackground(Object... args) {
			//
			boolean changed = false;
			if (null != activity.playlist &&
				null != activity.audioCacheService) {
				// downloadCacheEnabled comes from storage availability and decides whether a
				// cached file can count as present. audioCacheEnabled comes from whether
				// downloading is allowed and decides whether queued downloads start.
				boolean downloadCacheEnabled = NetworkUtils.isStorageAvailable();
				boolean audioCacheEnabled = NetworkUtils.isDownloadAllowed();
				if (null != activity.audioService) {
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, each item is compared with
					// AudioItem.empty() to set trackIsCurrent.
					final AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int total = activity.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled())
							break;
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String uri = item.url;
							final boolean trackIsCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded loses that flag when storage is
								// unavailable, the file name is empty or the file is gone.
								if (cacheItem.downloaded) {
									if (!(downloadCacheEnabled && (null != activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists())) {
										//  Cached file disappeared, reset cache state
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is resolved either way:
									// the flag is set if the file exists, and otherwise the state
									// is reset to NONE. Both outcomes count as a change.
									if ((downloadCacheEnabled && (null != activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								//  If the CacheItem is QUEUED, start it
								if (audioCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.startDownload(item.url);
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// A record still marked playing or streaming for a track the
									// service is not playing is set to STOPPED.
									if (!playlistIsCurrent || !trackIsCurrent) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// or PAUSED while paused, whether or not the cache service held a
							// record for its URI.
							if (playlistIsCurrent && trackIsCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					//  Audio service is not accessible, just sync download cache.
					final int total = activity.playlist.size();
					for (int i = 0; i < total; ++i) {
						if (isCancelled())
							break;
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String uri = item.url;
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(downloadCacheEnabled && (null != activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()))
									{
										//  Cached file disappeared, reset cache state
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((downloadCacheEnabled && (null != activity.audioCacheService) && (null != cacheItem.fileName) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()))
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			//
			return changed;
		}
		//
		@Override
		protected final void onCancelled() {
		}
		//
		@Override
		protected final void onPostExecute(Object result) {
			// The adapter is redrawn only for a run that was not cancelled and changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	//
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index, while pendingPermissionRequest holds the ringtone type (1 to 3), for
     * as long as a permission grant is outstanding. A value of -1 in either means nothing is
     * pending, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionTrack = -1;
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing settings is now
	 * allowed and a request is pending, it resumes through setRingtoneWithPermission, which moves
	 * on to the storage permission. If writing is still not allowed, the pending values are
	 * cleared. Every code also goes on to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode,
			             int resultCode,
			             Intent data) {
    	switch (requestCode) {
    	case 50:
    		if (canWriteSettings()) {
    	        if (pendingPermissionRequest != -1 &&
    	        	pendingPermissionTrack != -1) {
    	        	setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
    	        }
    		}
    		else {
    	       	pendingPermissionRequest = -1;
    	       	pendingPermissionTrack = -1;
    		}
    		break;
    	default:
    		break;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	//
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	//
	@Override
	public void onClick(View v) {
		// Handles the transport controls and the mode indicators. Play hands the activity's
		// playlist to the service and plays its current index, or 0 without a playlist. Pause and
		// stop send service intents. Prev and next go to the service only when it plays this
		// playlist; otherwise they just move the playlist's own position and redraw the rows.
		if (null == v)
			return;
		switch (v.getId()) {
		case R.id.play:
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(
						"com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
						(null != this.playlist) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (null != audioService) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode counts as
			// SHUFFLE.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			switch (shuffleMode) {
			case SEQUENTIAL:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				break;
			default:
			case SHUFFLE:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
			break;
		case R.id.indicator_repeat:
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu. An id of -1 goes to
		// the base class, and so does any unknown group.
		int index = item.getItemId();
		if (-1 == index)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the info
		// fetch.
		case 6:
            if (null != playlist) {
                AudioItem context = playlist.getItem(index);
                if (context != null) {
                    pendingItem = context;
                    showDialog(3);
                }
            }
			break;
        // Ringtone, notification and alarm first need permission to write system settings, and
        // then the storage permission inside setRingtoneWithPermission.
        case 1:
        	if (ringtoneEnabled) {
        		if (canWriteSettings())
	            	setRingtoneWithPermission(1, index);
        		else
                	requestWriteSettingsPermission(1, index);
        	}
            break;
        case 2:
        	if (notificationEnabled) {
        		if (canWriteSettings())
                	setRingtoneWithPermission(2, index);
        		else
        			requestWriteSettingsPermission(2, index);
        	}
        	break;
        case 3:
        	if (alarmEnabled) {
        		if (canWriteSettings())
                	setRingtoneWithPermission(3, index);
        		else
        			requestWriteSettingsPermission(3, index);
        	}
            break;
        case 4:
        	if (shareEnabled) {
        		// Shares plain text built by getListeningText, falling back to the app name. A
        		// missing playlist or item shows a toast instead.
        		Intent intent = null;
		    	if (null != playlist) {
			    	final AudioItem item2 = playlist.getItem(index);
			    	if (null != item2) {
			    		String listeningText = getListeningText(item2);
			    		if (listeningText.length() == 0)
			    			listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			            intent = new Intent(Intent.ACTION_SEND);
			            intent.setType("text/plain");
			            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			    	}
			    	else
			    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			    else
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	if (intent != null)
		            startActivity(intent);
        	}
            break;
        case 11:
        	//  Download, then play
        	if (null == this.playlist)
        		break;
        	// Download then play, for cacheable items that are not live streams. A PendingIntent
        	// is built that plays this index in AudioService. It carries the playlist id, the
        	// manager's action prefix, the title and a second PendingIntent that reloads the saved
        	// playlist, and it is handed to the download request.
        	final AudioItem queueItem = this.playlist.getItem(index);
			if (null == queueItem || !queueItem.isCacheable() || queueItem.type.isLiveStream())
				break;
			final int requestId = RequestCodes.next();
        	final Playlist nowPlaying = this.playlist;
    		final String title = queueItem.title;
    		Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            if (null != nowPlaying)
    			playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", nowPlaying.id);
            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629699_PlaylistManager.getActionPrefix());
            if (null != title && !title.isEmpty())
            	playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
            Intent loadIntent = Audio629699_PlaylistManager.createLoadIntent(this, "Audio629699_playlist.json");
            // The reload intent and the play intent each get their own RequestCodes request code.
            // PendingIntent.getService returns the existing intent for an equal Intent and request
            // code, so separate codes keep the two from replacing each other.
            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    		PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
    		// A null PendingIntent stops here with a toast, before any download is requested.
    		if (null == pendingIntent) {
    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    			break;
    		}
			// With the bound cache service the download is requested directly; otherwise a
			// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
			if (null != audioCacheService) {
	            audioCacheService.download(queueItem.url, false, true, pendingIntent);
	        }
			else {
				Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", queueItem.url);
				cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
				cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
				startService(cacheIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
        	//
        	break;
        case 12:
        	//  Cache
        	if (null == this.playlist)
        		break;
        	// Download only: the same eligibility checks apply, and the intent fallback uses
        	// AUTOPLAY false.
        	final AudioItem cacheItem = this.playlist.getItem(index);
			if (null == cacheItem || !cacheItem.isCacheable() || cacheItem.type.isLiveStream())
				break;
			if (null != audioCacheService)
				audioCacheService.startDownload(cacheItem.url);
			else {
				Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", cacheItem.url);
				cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			break;
        case 13:
        	//  Uncache
        	if (null == this.playlist)
        		break;
			// Cancelling needs the bound cache service, since there is no intent fallback.
			if (null != audioCacheService) {
	        	final AudioItem uncacheItem = this.playlist.getItem(index);
	        	if (null != uncacheItem)
					audioCacheService.cancelDownload(uncacheItem.url);
			}
			break;
        case 14:
        case 15:
		    // Both group ids play the chosen track.
		    playTrack(index);
		    getEventName();
		    getActivityTitleForAnalytics();
            break;
        case 16:
        	//  Pause
        	if (null != audioService && null != playlist)
        	{
        		// Pause acts only when the row is the service's current track of this playlist,
        		// and it resets the service's start index and autoplay first.
        		boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackIsCurrent = playlistIsCurrent && playlist.isCurrentIndex(index);
				if (trackIsCurrent) {
		            audioService.startIndex = 0;
		            audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
        	}
        	break;
        case 17:
        	//  Stop
        	if (null != audioService && null != playlist)
        	{
        		// Stop follows the same rule as pause.
        		boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackIsCurrent = playlistIsCurrent && playlist.isCurrentIndex(index);
				if (trackIsCurrent) {
		            audioService.startIndex = 0;
		            audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
        	}
        	break;
        case 18:
        	//  Rewind to the start
        	if (null != audioService && null != playlist)
        	{
        	    // For the current track, the service seeks to 0 and the stored progress is reset.
        	    // For other tracks, only the stored progress is reset, which needs the cache
        	    // service. Rows are redrawn only if something was reset.
        	    boolean refresh = false;
        		boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackIsCurrent = playlistIsCurrent && playlist.isCurrentIndex(index);
				if (trackIsCurrent) {
		            audioService.startIndex = 0;
		            audioService.setAutoPlay(false);
		            audioService.seekTo(0);
					if (null != audioCacheService)
						audioCacheService.setProgress(playlist.getUrl(index), 0);
					refresh = true;
				}
				else
					if (null != audioCacheService) {
						audioCacheService.setProgress(playlist.getUrl(index), 0);
						refresh = true;
					}
				if (refresh) {
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (null != adapter)
		            	adapter.notifyDataSetChanged();
				}
        	}
        	break;
        case 19:
        	//  Delete
        	if (null == this.playlist)
        		break;
        	final AudioItem deleteItem = this.playlist.getItem(index);
			if (null == deleteItem)
				break;
			// Deletion goes through the bound cache service or, before it is bound, through a
			// DELETE intent.
			if (null != audioCacheService)
				audioCacheService.deleteFromCache(deleteItem.url);
			else {
				Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", deleteItem.url);
				startService(cacheIntent);
			}
			break;
        }
		// Each group handled here reports the selection as consumed, whether or not an action ran.
		return true;
	}
	/**
	 * Dialog 2 is refilled each time it is shown. The title falls back to track_has_no_title, and
	 * the artist, album, year, stream and description sections each show their heading, divider
	 * and text only when their string is non-empty. Dialog 3, the progress dialog, starts fetching
	 * info for pendingItem when it is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
		    if (showingTrackInfo && null != trackInfoView) {
		    	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (null != titleText)
		    		titleText.setText((null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
		    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    	if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
		    	{
		    		if (null != artistHeading)
		    			artistHeading.setVisibility(View.VISIBLE);
		    		if (null != artistLine)
		    			artistLine.setVisibility(View.VISIBLE);
		    		if (null != artistText)
		    		{
		    			artistText.setText(trackInfoArtist);
		    			artistText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (null != artistHeading)
		    			artistHeading.setVisibility(View.GONE);
		    		if (null != artistLine)
		    			artistLine.setVisibility(View.GONE);
		    		if (null != artistText)
		    			artistText.setVisibility(View.GONE);
		    	}
		    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		    	if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
		    	{
		    		if (null != albumHeading)
		    			albumHeading.setVisibility(View.VISIBLE);
		    		if (null != albumLine)
		    			albumLine.setVisibility(View.VISIBLE);
		    		if (null != albumText)
		    		{
		    			albumText.setText(trackInfoAlbum);
		    			albumText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (null != albumHeading)
		    			albumHeading.setVisibility(View.GONE);
		    		if (null != albumLine)
		    			albumLine.setVisibility(View.GONE);
		    		if (null != albumText)
		    			albumText.setVisibility(View.GONE);
		    	}
		    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		    	if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
		    	{
		    		if (null != yearHeading)
		    			yearHeading.setVisibility(View.VISIBLE);
		    		if (null != yearLine)
		    			yearLine.setVisibility(View.VISIBLE);
		    		if (null != yearText)
		    		{
		    			yearText.setText(trackInfoYear);
		    			yearText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (null != yearHeading)
		    			yearHeading.setVisibility(View.GONE);
		    		if (null != yearLine)
		    			yearLine.setVisibility(View.GONE);
		    		if (null != yearText)
		    			yearText.setVisibility(View.GONE);
		    	}
		    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    	if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
		    	{
		    		if (null != shoutcastHeading)
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		if (null != shoutcastLine)
		    			shoutcastLine.setVisibility(View.VISIBLE);
		    		if (null != shoutcastText)
		    		{
		    			shoutcastText.setText(trackInfoShoutcast);
		    			shoutcastText.setVisibility(View.VISIBLE);
		    		}
		    	}
		    	else
		    	{
		    		if (null != shoutcastHeading)
		    			shoutcastHeading.setVisibility(View.GONE);
		    		if (null != shoutcastLine)
		    			shoutcastLine.setVisibility(View.GONE);
		    		if (null != shoutcastText)
		    			shoutcastText.setVisibility(View.GONE);
		    	}
		    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		    	if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
		    	{
		    		if (null != descriptionHeading)
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		if (null != descriptionLine)
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		if (null != descriptionText)
		    		{
		    			descriptionText.setText(trackInfoDescription);
		    			descriptionText.setVisibility(View.VISIBLE);
		    			// The scroll is posted so it runs after layout, when the description's
		    			// height is known, and it restores the offset saved before recreation.
		    			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (null != scrollView)
		    				scrollView.post(
		    						new Runnable() {
		    							public void run() {
		    								scrollView.scrollTo(0, trackInfoScrollY);
		    							}
		    						});
		    		}
		    	}
		    	else
		    	{
		    		if (null != descriptionHeading)
		    			descriptionHeading.setVisibility(View.GONE);
		    		if (null != descriptionLine)
		    			descriptionLine.setVisibility(View.GONE);
		    		if (null != descriptionText)
		    			descriptionText.setVisibility(View.GONE);
		    	}
		    }
			break;
		case 3:
			// Preparing dialog 3 is what starts the fetch, so a progress dialog recreated with a
			// restored pendingItem fetches again.
			if (null != pendingItem) {
				final AudioItem item = pendingItem;
				// Streams are queried with StreamInfoTask2 unless isNewHtml rejects the URI
				// (null, or equal to lastBadHtml). In that case the info is shown with empty
				// metadata.
				if (item.type.isLiveStream()) {
		    		if (isNewHtml(item.url))
		    		{
		    			pendingItem = item;
		    			final Audio629699TrackMetadataListener receiver = new Audio629699TrackMetadataListener(this, item);
		    			final StreamInfoTask2 streamTask = new StreamInfoTask2(receiver);
		    			infoTask = streamTask;
		    	    	streamTask.execute(new String[]{item.url});
		    		}
		    		else
		    			showTrackInfo(item, ShoutcastMetadata.empty());
				}
				else
				{
	    			pendingItem = item;
	    			final Audio629699TrackInfoLoadedCallback localReceiver = new Audio629699TrackInfoLoadedCallback(this, item);
	    			// Asset tracks are read through a file descriptor from the app's assets, with
	    			// the path prefixed by the playlist folder: folder music and URL a.mp3 give
	    			// music/a.mp3. Other tracks that are not streams go to StreamInfoTask by URL.
	    			if (item.isAsset())
	    			{
	    				final AssetInfoTask assetTask = new AssetInfoTask(localReceiver);
	    				infoTask = assetTask;
						try {
				    		String uri = item.url;
							final String subDir = playlist != null ? playlist.folder : null;
							if (null != subDir && !("".equals(subDir)))
								uri = subDir + "/" + uri;
			    	    	assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// ShowTrackInfoTask is posted for the item instead.
							e.printStackTrace();
							//  Track could not be loaded.
							infoTask = null;
							pendingItem = null;
							if (null != handler)
								handler.post(new ShowTrackInfoTask(this, item));
						}
	    			}
	    			else
	    			{
	    				final StreamInfoTask localTask = new StreamInfoTask(localReceiver);
	    				infoTask = localTask;
	    				localTask.execute(new String[]{item.url});
	    			}
				}
			}
			else
			{
				//  Track info not available
				if (null != handler)
					handler.post(new Audio629699TrackInfoErrorTask(this));
			}
			break;
		default:
			break;
		}
	}
	//
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Dialog 2 is an alert around the inflated track info layout, and both its OK and its
	    // cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
	    // it stops a running info task, clears pendingItem and removes the dialog, so the next
	    // showDialog creates a new one. Other ids go to the base class.
	    Dialog dialog = null;
        switch (id) {
        case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
			public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
        case 3:
    		final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
    	    progressDialog.setMessage(getString(R.string.getting_track_info));
    	    progressDialog.setIndeterminate(true);
    	    progressDialog.setOnCancelListener(
    	    		new DialogInterface.OnCancelListener() {
						@Override
			public void onCancel(DialogInterface dialog) {
							if (null != infoTask) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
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
	
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pins the share action to the toolbar with its icon, or removes it when sharing is off.
		// The refresh action stays only while needRefreshAction is set; its item is cached here,
		// and a spinner requested earlier starts now.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (null != share) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != share) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressWhenReady)
	            startRefreshSpinner();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	/**
	 * Cached views, looked up lazily by the time setters; currentTimeView is also the view the
	 * blinker toggles.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Ignores each playback broadcast unless the service holds this activity's playlist. State
     * changes update the title, buttons, position and blinking, then redraw all rows. Position
     * changes move the seek bar. Now-playing text changes set the title, showing empty text as
     * no_track. Errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                	if (null != audioService)
                		setTrackTitle(audioService.getNowPlayingText());
	                updatePlayPauseButtons(true);
	    			stopTitleBlink();
                    if (null != seekBar)
                    	seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
					if (null == seekBar)
                		seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (null != seekBar)
                    	seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
	    			stopTitleBlink();
                	// A stopped player clears the title unless the title already reads no_track.
                	if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                		setTrackTitle("");
                    break;
                case Playing:
                	updateSeekBar();
    	            updatePlayPauseButtons(true);
        			stopTitleBlink();
                    break;
                case Paused:
	                updatePlayPauseButtons(false);
	    			if (null != titleBlinker)
	    				titleBlinker.start();
                    break;
                default:
                	//
                    break;
                }
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if (null != adapter)
    	        	adapter.notifyDataSetChanged();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(seekPosition);
	                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
            	if (null == text || text.length() == 0) {
            		//  Not playing
            		text = getString(R.string.no_track);
            	}
            	else {
                	//  Leave the not-playing text in place if the player was previously stopped
            		if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped)
		                if (null != statusText && !statusText.equals(getString(R.string.no_track)))
		                	text = "";
            	}
            	setTrackTitle(text);
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
            	final String message = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
            	if (null != message)
            		setTrackTitle(message);
            }
        }
    }
    
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it is registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //  Hands the new playlist to the audio service, keeping the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Callers assign this.playlist before calling, so matches also compares the service list
    	// with the new list. Only when they do not match is the service's current track carried
    	// over. The player state is copied whenever the service has a list.
    	if (null == audioService || null == newPlaylist)
    		return;
    	Playlist serviceList = audioService.getPlaylist();
    	if (null != serviceList) {
    		// Playlist.sync() is called right before matches(), so the comparison starts from a
    		// fresh state on each sync.
    		Playlist.sync();
    		if (!serviceList.matches(this.playlist)) {
    			// A non-matching service list from another playlist is left untouched, and the
    			// service keeps it.
    			if (!serviceList.isSamePlaylist(newPlaylist))
    				return;
    			// The service list's index is kept if it still points at the service's current
    			// item; otherwise the item is looked up in the new list, first as an item and then
    			// by URL. Example: index 3 holds another item while the current item sits at 5 in
    			// the new list, so 5 becomes current. An index of -1 or out of range changes
    			// nothing.
    			int trackIndex = serviceList.getCurrentIndex();
    			if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
    				AudioItem item = audioService.getCurrentItem();
    				if (null != item) {
    					trackIndex = newPlaylist.indexOf(item);
    					if (trackIndex == -1)
    						trackIndex = newPlaylist.indexOf(item.url);
    				}
    				else
    					trackIndex = -1;
    			}
    			if (newPlaylist.isValidIndex(trackIndex))
    				newPlaylist.setCurrentIndex(trackIndex);
    		}
    		//  And the player state...
    		newPlaylist.playerState = audioService.getState();
    	}
    	// A null service list skips the carry-over, and the new list is handed over as it is.
    	audioService.setPlaylist(newPlaylist);
    	audioService.startIndex = 0;
    }
    /**
     * Applies the playlists that the manager reports. LOADED and EXPANDED install the manager's
     * current playlist with the current shuffle and repeat modes, sync it into the service and
     * redraw the list and indicators. They also hand the list to the service if the service
     * followed the previous list or had none. LOADED also saves the list and refreshes the seek
     * bar and blinking, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding the
     * static list, and ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  If the current track is playing, update the current playlist if necessary.
                Playlist playlist;
                // Evaluated before this.playlist is replaced, so it asks whether the service was
                // on the previous list.
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio629699.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		playlist = Audio629699_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
    	    		Audio629699.this.playlist = playlist;
                    //  Init the new list with the current repeat and shuffle modes
                	Audio629699.this.playlist.repeatMode = repeatMode;
                	Audio629699.this.playlist.shuffleMode = shuffleMode;
                    // propagate to service
                	syncServicePlaylist(Audio629699.this.playlist);
                    //  Update the control view
                    refreshList();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(Audio629699.this.playlist);
                        audioService.startIndex = 0;
                    }
		            updateSeekBar();
		            if (audioService != null &&
		            	isPlayingCurrentPlaylist() &&
		            	audioService.getState() == AudioService.PlaybackState.Paused) {
		             	if (titleBlinker != null) {
		             		titleBlinker.start();
		             	}
		            }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	//  No saved playlist, try to expand the static list
            	expandPlaylist();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  If the current track is playing, update the current playlist if necessary.
                Playlist playlist;
                boolean updateService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio629699.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		playlist = Audio629699_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
    	    		Audio629699.this.playlist = playlist;
                    //  Init the new list with the current repeat and shuffle modes
                	Audio629699.this.playlist.repeatMode = repeatMode;
                	Audio629699.this.playlist.shuffleMode = shuffleMode;
                    // propagate to service
                	syncServicePlaylist(Audio629699.this.playlist);
                    //  Update the control view
                    refreshList();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(Audio629699.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
            	// The spinner stops even when the manager returned no playlist.
            	stopRefreshSpinner();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.ERROR".equals(action)) {
            	final String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
            	if (null != statusString) {
                    // PlaylistStatus.valueOf throws for a status string that is not a constant
                    // name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                	switch (status) {
                	case ERROR_EXPANDING:
                    	stopRefreshSpinner();
                    	break;
                	default:
                		break;
                	}
            	}
            }
        }    	
    }
	//
	@Override
	public void onDestroy() {
		// Cancels any info fetch and drops the service reference; unbinding happens in onStop.
		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the toolbar actions. Refresh saves the scroll position and then re-expands.
		// Share builds text from the service's now-playing text and a remote URL, or from the
		// playlist's current item, falling back to the app name. Stop sends a stop intent, and the
		// mode items set shuffle or repeat without a toast. Any item left with handled false goes
		// on to the base class.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(Audio629699.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
        	expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			{
				String listeningText = "";
				if (null != audioService && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (null != title && title.length() > 0)
					{
					    // The no_track text is never shared as a title.
					    if (!title.equals(getString(R.string.no_track)))
                        	listeningText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem) {
    					if (currentItem.isRemote()) {
    						if (listeningText.length() > 0)
    							listeningText += " ";
    						listeningText += currentItem.url;
    					}
					}
				}
				else {
					if (null != playlist && (playlist.getCurrentIndex() != -1)) {
						listeningText = getListeningText(playlist.getCurrentItem());
					}
				}
				if (listeningText.length() == 0)
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
		        startActivity(intent);
				//
				handled = true;
			}
			break;
		case R.id.stop:
			//  Stop the current track, if any
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
			//
		 case R.id.shuffle_mode_off:
			 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			 break;
		 case R.id.shuffle_mode_on:
			 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			 break;
			//
		 case R.id.repeat_mode_off:
			 if (null != playlist) {
				 setRepeatMode(Playlist.RepeatMode.OFF, null);
				 handled = true;
			 }
			 break;
		 case R.id.repeat_mode_single:
			 if (null != playlist) {
				 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				 handled = true;
			 }
			 break;
		 case R.id.repeat_mode_all:
			 if (null != playlist) {
				 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				 handled = true;
			 }
			 break;
		}
		return
			handled ?
			true :
			super.onOptionsItemSelected(item);
	}
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so posted
	 * runnables can touch views.
	 */
	private final Handler handler = new Handler();
	//
	@Override
	public void onPause() {
		// The list position and player state are saved whenever the activity leaves the
		// foreground.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	//
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//  Checked
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu items that match the stored shuffle and repeat modes each time the
		// menu is shown. Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off item.
		if (null != shuffle) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (null != shuffleMenu) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkedId =
					Playlist.ShuffleMode.SEQUENTIAL == mode ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(checkedId);
				if (null != item)
					item.setChecked(true);
			}
		}
		//
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (null != repeat) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (null != repeatMenu) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatMenu.findItem(checkedId);
				if (null != item)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	//
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        					 String[] permissions,
	        					 int[] grantResults) {
	    // Request codes 1, 2 and 3 come from setRingtoneWithPermission and select ringtone,
	    // notification or alarm. A grant sets that sound for the stored track, and a denial or an
	    // empty result does nothing. Afterwards the pending values are cleared for every code,
	    // including codes passed to the base class.
	    switch (requestCode) {
	    case 1:
	    	if	(grantResults.length > 0) {
		        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
	        break;
	    case 2:
	    	if	(grantResults.length > 0) {
		        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
	        break;
	    case 3:
	    	if	(grantResults.length > 0) {
		        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		        	setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
	    	break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
	}
	//
	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed on return: an EXPANDED status re-expands and a
		// SAVED status reloads, while other statuses leave the list as it is.
		super.onRestart();
	    if (playlistExpandable)
	    {
	    	AdManager.refresh();
		    PlaylistStatus status = Audio629699_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
		    }
		    else if (status == PlaylistStatus.SAVED) {
		    	//  Reload unless the saved playlist is older than a day
		        loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
	    }
	}
	//
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	//
	@Override
	public void onResume() {
		super.onResume();
	}
	//
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called during a configuration change; the next onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//
	@Override
	public void onSaveInstanceState(Bundle b) {
		// The pending item is stored only while a fetch is in progress, and the dialog's scroll
		// offset only while the dialog is showing. The other strings and flags are always written,
		// and onCreate reads them back.
		super.onSaveInstanceState(b);
		if (null != pendingItem)
			b.putParcelable("GettingTrackInfo", pendingItem);
		b.putString("LastBad7Html", lastBadHtml);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
	}
	//
	@Override
	public void onStart() {
		// Binds the cache service, registers each receiver only if it is not already registered,
		// and reads the player type. It then binds the playback service once with a START intent
		// before refreshing the seek bar. The bindings and registrations are undone in onStop.
		super.onStart();
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			// Any of these three cache broadcasts redraws all rows through
			// AudioCacheServiceReceiver.
			IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
			//  Bind to the playback service
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        // Listen for playback service broadcasts
	        if (null != audioServiceReceiver)
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }
		if (setRingtoneReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
	        // Listen for ringtone service broadcasts
	        if (null != setRingtoneReceiver)
	        	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    }
		if (playlistManagerReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
	        // Listen for playlist manager broadcasts
	        if (null != playlistManagerReceiver)
	        	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }
		updateSeekBar();
	} //  end onStart
	//
	private void stopTitleBlink() {
		// Stops only after the time view has been looked up, then forces the view visible so that
		// stopping mid-blink does not leave it hidden.
		if (null != titleBlinker) {
			if (null != currentTimeView) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	//
	@Override
	public void onStop() {
		// Undoes onStart. The cache receiver and the cache service go first. The playlist is saved
		// unless the manager is already saving or expanding, the cache task is cancelled, the
		// player service is unbound and the other receivers are unregistered. Finally the cached
		// title and seek bar views are dropped and the spinner is stopped.
		super.onStop();
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
	    if (playlistExpandable &&
	        !Audio629699_PlaylistManager.isSavingOrExpanding(this))
	    	savePlaylist();
	    if (null != cacheTask) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
	    if (null != audioServiceReceiver) {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
		if (null != setRingtoneReceiver) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
		}
	    if (null != playlistManagerReceiver) {
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
		}
		//
	    titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	/**
	 * All receivers here register with this in-process broadcast manager, which is created in
	 * onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Registered in onStart and set back to null in onStop, so onStart can tell whether to
	 * register again.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * A color of -1 derives the accent from the toolbar theme's primary color, keeping the
	 * previous accent if the theme id resolves to 0; any other color becomes the accent. tintColor
	 * is the theme's inactive variant of the accent, or the accent itself without a theme. The
	 * transport buttons, the title and the times use the accent, and the shuffle and repeat
	 * indicators use tintColor.
	 */
	private void applyToolbarColors(int color) {
		//  Set the foreground color for the player controls and other text elements
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != toolbarThemeId) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
				accentColor = color;
			}
		}
		else
			accentColor = color;
		tintColor = accentColor;
		final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarThemeId)
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), accentColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (null != play)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (null != pause)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		//  Set the foreground of various other text elements for contrast.
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (null != trackTitle)
			trackTitle.setTextColor(accentColor);
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (null != currentTime)
			currentTime.setTextColor(accentColor);
		//
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		//
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != shuffle)
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeat)
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (null != totalTime)
			totalTime.setTextColor(accentColor);
	}
  	@Override
  	protected void setContentView() {
        setContentView(R.layout.audio_main);
  	}
 	@Override
 	protected boolean getHandleCustomWindowColor() {
 		return false;
 	}
  	/**
  	 * A toolbarColor of -1 leaves the controls' background unchanged. The accent is passed on, and
  	 * there -1 again means derive it from the theme.
  	 */
  	@Override
 	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
 		if (toolbarColor != -1) {
 			this.toolbarColor = toolbarColor;
 			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
 			if (null != controlLayout)
 				controlLayout.setBackgroundColor(this.toolbarColor);
 		}
 		applyToolbarColors(accentColor);
 	}
	@Override
    protected void onUserLeaveHint() {
    }
 	@Override
 	protected boolean isDetailActivity() {
 		return false;
 	}
 	@Override
 	protected String getActivityTypeForAnalytics() {
 		return "Audio";
 	}
 	@Override
 	protected String getActivityTitleForAnalytics() {
 		return getString(R.string.Audio629699_activity_title);
 	}
	/**
	 * Redraws all rows on any registered cache broadcast, without inspecting the intent.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		//
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
    //
    @Override
    protected boolean isParentReachable() {
    	return helper.isReachable(this, "material");
    }
    //
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    //
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    //
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set on connection and cleared on disconnection or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when the cache service connects, and cleared on disconnect or when onStop unbinds.
	 */
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingLoader;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Obtained from the binder in onServiceConnected and kept until onDestroy, including while
	 * unbound.
	 */
	private AudioService audioService;
	
	
}
