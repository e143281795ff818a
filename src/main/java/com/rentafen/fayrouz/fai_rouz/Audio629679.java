/*
 * Shows one playlist of audio tracks with a player bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives a bound AudioService by sending it start-service intents while
 * reading its state directly. The list is built straight from resource arrays, or, when it is
 * expandable, loaded or expanded by Audio629679_PlaylistManager and delivered back through local
 * broadcasts that PlaylistManagerReceiver handles by swapping in the new list, syncing it to the
 * service and redrawing the RecyclerView. onStart binds the playback and cache services and
 * registers four local receivers, and onStop undoes all of it, so service references are usable
 * only between those calls. Per-track context menu actions cover a track info dialog, setting a
 * ringtone, notification or alarm sound behind two permission steps, sharing, and cache download
 * or delete. Shuffle and repeat modes persist in a named preferences file and override the modes
 * stored in a loaded playlist.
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
 * Audio list activity that optionally works with an audio service to
 * provide background audio playback
 */
public class Audio629679 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; in this class it is read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Static seed for the five feature flags below; each instance copies it when its fields are
     * initialised.
     */
    private static boolean defaultEnabled = true;
    private int toolbarColor;
    int appNameResId = -1;
    
    /**
     * Last text written by setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether the service's now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Sound type awaiting a permission result: 1 ringtone, 2 notification, 3 alarm, -1 nothing
     * pending. It doubles as the storage permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType; both are reset to -1 together once a
     * permission flow ends, whether granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    
    /**
     * Texts rendered by onPrepareDialog for dialog 2; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Track whose info is being fetched for the progress dialog; it is saved as a parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    
    /**
     * True when the playlist must come from the PlaylistManager service rather than directly from
     * resources; it gates the refresh menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; consumed once both the
     * playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the track info dialog is up; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    
    /**
     * Local playlist; on service connection it may be replaced by the service's own instance of
     * the same list so both share index and state.
     */
    private Playlist playlist;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    
    private Toast toast = null;
    
    // colors applied to the player controls
    private int activeColor = -536870913;
    /**
     * Both colours start equal and are overwritten by applyThemeColor at the end of onCreate and
     * again when the toolbar swatch arrives; shuffle and repeat icons use inactiveColor when their
     * mode is off.
     */
    private int inactiveColor = -536870913;
    
    /**
     * serviceBinding prevents a second bindService while a bind is outstanding; onStop resets both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * These flags decide which context and options menu entries appear and whether their handlers
     * act at all.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    
    /**
     * Taken from the binder's serviceRef on connection; only onDestroy sets it back to null.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService; on connect it reconciles the service's playlist with the local
     * one and performs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
	    // get() on the binder's reference can yield null, which the null checks below cover.
	    Audio629679.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	    Audio629679.this.serviceBound = true;
	    // Runs before the playlist reconciliation, so the controls first reflect the service's
	    // list as it was at connection time.
	    Audio629679.this.updateControls();
	    if (Audio629679.this.audioService != null
		    && Audio629679.this.isPlayingThisPlaylist()
		    && Audio629679.this.audioService.getState() == AudioService.PlaybackState.Paused) {
		Audio629679.this.startTitleBlink();
	    }
	    
	    // If the service holds a non-empty list that isSamePlaylist matches, the activity adopts
	    // the service instance; if the service list is null or empty, the local list is handed
	    // over. A non-empty different list is left in place.
	    if (Audio629679.this.playlist != null && Audio629679.this.audioService != null) {
		Playlist playlist = Audio629679.this.audioService.getPlaylist();
		if (playlist != null
			&& playlist.size() != 0) {
		    if (Audio629679.this.playlist.isSamePlaylist(playlist)) {
			Audio629679.this.playlist = playlist;
			// startIndex reset and autoplay off, so receiving a list never makes the service start
			// playing by itself.
			Audio629679.this.audioService.startIndex = 0;
			Audio629679.this.audioService.setAutoPlay(false);
			
			PlaylistAdapter adapter = (PlaylistAdapter)Audio629679.this.playlistView.getAdapter();
			if (adapter != null) {
			    adapter.setPlaylist(playlist);
			}
		    }
		} else {
		    Audio629679.this.audioService.setPlaylist(Audio629679.this.playlist);
		    Audio629679.this.audioService.startIndex = 0;
		    Audio629679.this.audioService.setAutoPlay(false);
		}
		
		// As in refreshPlaylistView, autoplay starts only when the service is stopped, or paused
		// on a different list.
		boolean isPlayingSameList = Audio629679.this.playlist.isSamePlaylist(Audio629679.this.audioService.getPlaylist());
		// Example: service Paused on this same list gives canAutoPlay false, so reconnecting never
		// restarts a track the user paused; Stopped, or Paused on another list, gives true.
		boolean canAutoPlay = Audio629679.this.audioService.isStopped()
			|| (Audio629679.this.audioService.isPaused()
			    && !isPlayingSameList);
		// A track index from the launching intent wins over plain autoplay of track 0; both
		// markers are cleared whether or not playback started, so a later connection cannot fire
		// them again.
		if (Audio629679.this.pendingAutoPlayTrack >= 0) {
		    if (canAutoPlay) {
			Audio629679.this.playTrack(Audio629679.this.pendingAutoPlayTrack);
		    }
		    Audio629679.this.pendingAutoPlayTrack = -1;
		    Audio629679.this.autoPlayPending = false;
		} else if (Audio629679.this.autoPlayPending) {
		    if (canAutoPlay) {
			Audio629679.this.playTrack(0);
		    }
		    Audio629679.this.autoPlayPending = false;
		}
	    }
	    
	    // Icons are refreshed last because adopting the service's list may have changed the
	    // effective modes.
	    Audio629679.this.updateModeIcons();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	    // Only the flag changes; audioService keeps its last value, since only onDestroy nulls it.
	    Audio629679.this.serviceBound = false;
	}
    };
    /**
     * Obtained in onCreate; every receiver below is registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoader pendingCache;
    /**
     * Connection for AudioCacheService; context menu cache actions call it directly when bound and
     * fall back to start-service intents when not.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
	    Audio629679.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	    Audio629679.this.cacheBound = true;
	    // The shared cache file is selected first, then this screen's own cache file is merged in;
	    // both names are fixed here.
	    Audio629679.this.audioCacheService.selectCache("audio_cache.dat");
	    Audio629679.this.audioCacheService.mergeCache("Audio629679_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	    Audio629679.this.cacheBound = false;
	    Audio629679.this.pendingCache = null;
	}
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick of this runnable flips the current-time view between visible and invisible; it is
     * started when playback pauses and stopped, with the view forced visible, on play or stop.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
	@Override
	public final void run() {
	    if (Audio629679.this.currentTimeView != null) {
		Audio629679.this.currentTimeView.setVisibility(Audio629679.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
		Audio629679.this.titleBlinkVisible = !Audio629679.this.titleBlinkVisible;
	    }
	}
    });
    /**
     * Visibility the next blink tick applies; toggled on every tick.
     */
    private boolean titleBlinkVisible = false;
    
    /**
     * Created on the main thread with the activity; task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Second permission step: callers have already confirmed WRITE_SETTINGS. If external storage
     * write is granted the sound is set at once; otherwise it is requested with the sound type as
     * request code, so onRequestPermissionsResult can map codes 1 to 3 back to a sound type.
     */
    private void setSoundWithPermission(int soundType, int pendingTrackIndex) {
	pendingPermissionType = soundType;
	this.pendingTrackIndex = pendingTrackIndex;
	// We need to get permission before starting the service
	int hasPermission = ContextCompat.checkSelfPermission(Audio629679.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	if (hasPermission != PackageManager.PERMISSION_GRANTED) {
	    // explain why the permission is needed before asking again
	    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Audio629679.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (shouldShowRationale) {
		// The rationale dialog only asks; the real request runs on OK, while cancel or the
		// negative button drops the pending type and track.
		showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
				// Request code equals the pending sound type (1 to 3), matched in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
				    Audio629679.this,
				    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				    pendingPermissionType);
				break;
			    case DialogInterface.BUTTON_NEGATIVE:
			    default: {
				pendingPermissionType = -1;
				Audio629679.this.pendingTrackIndex = -1;
			    }
			    break;
			}
		    }
		},
		new DialogInterface.OnCancelListener() {

		    @Override
		    public final void onCancel(DialogInterface dialog) {
			pendingPermissionType = -1;
			Audio629679.this.pendingTrackIndex = -1;
		    }
		});
	    } else {
		ActivityCompat.requestPermissions(
		    Audio629679.this,
		    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
		    soundType);
	    }
	} else {
	    // Menu types 1, 2 and 3 map to the ringtone, notification and alarm types. getSetTypeLabel
	    // accepts only those three values and throws for any other.
	    switch (soundType) {
		case 1:
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    break;
		case 2:
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    break;
		case 3:
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    break;
		default:
		break;
	    }
	    // The synchronous path is finished here, so nothing stays pending.
	    pendingPermissionType = -1;
	    this.pendingTrackIndex = -1;
	}
	
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge is in milliseconds and
     * onCreate passes either 0 or 24 hours. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
	android.content.Intent intent = new Intent(
	    "com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.action.LOAD",
	    null,
	    this,
	    Audio629679_PlaylistManager.class);
	intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629679_playlist.json");
	intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	this.startService(intent);
    }
    /**
     * Saved and restored with instance state; isNewHtml compares a url against it. Marked volatile
     * because it may be touched off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item. Example: title "Song", album "A", year "1970" gives
     * "Song (A, 1970)". Artist "B" alone gives "Song (B)". When isRemote() is true, a space and
     * the uri are appended.
     */
    private String buildTrackDescription(AudioItem audioItem) {
	String description = "";
	if (audioItem != null) {
	    String streamText = audioItem.title;
	    if (streamText != null && streamText.length() > 0) {
		String album = audioItem.album;
		String artist = audioItem.artist;
		String year = audioItem.year;
		boolean hasAlbum = album != null && album.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;
		boolean hasYear = year != null && year.length() > 0;
		if (hasAlbum
			|| hasArtist
			|| hasYear) {
		    streamText = streamText + " (";
		    if (hasAlbum) {
			streamText += album;
			if (hasArtist) {
			    streamText += ", " + artist;
			}
			if (hasYear) {
			    streamText += ", " + year;
			}
		    } else {
			if (hasArtist) {
			    streamText += artist;
			    if (hasYear) {
				streamText += ", " + year;
			    }
			} else {
			    if (hasYear) {
				streamText += year;
			    }
			}
		    }
		    streamText += ")";
		}
		if (audioItem.isRemote()) {
		    if (streamText.length() > 0) {
			streamText += " ";
		    }
		    streamText += audioItem.url;
		}
		description = streamText;
	    } else {
		String uriText = audioItem.url;
		if (uriText != null
			&& uriText.length() > 0) {
		    description = audioItem.url;
		}
	    }
	}
	return Audio629679.this.getString(R.string.listening_to, description);
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null always gives false.
     */
    boolean isNewHtml(String html) {
	return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback, so the task fields are cleared at once and all dialog
     * work is posted to the main-thread handler, which removes the progress dialog 3 before
     * showing dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
	Audio629679.this.currentTask = null;
	Audio629679.this.pendingTrackItem = null;
	if (handler != null) {
	    handler.post(new Runnable() {

		@Override
		public final void run() {
		    Audio629679.this.removeDialog(3);
		    Audio629679.this.setTrackInfo(audioItem, metadata);
		    // New info always opens scrolled to the top.
		    Audio629679.this.trackInfoScrollY = 0;
		    Audio629679.this.showingTrackInfo = true;
		    Audio629679.this.showDialog(2);
		    Audio629679.this.isNewHtml(audioItem.url);
		}
	    });
	}
    }

    /**
     * Metadata is used only when it is non-null and not the shared empty instance, compared by
     * reference. Example: item title "Radio" with song title "X" gives "Radio", two line
     * separators, then "X". Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
	String shoutcastInfo;
	if (metadata != null && metadata != ShoutcastMetadata.empty()) {
	    String lineEnding = System.getProperty("line.separator");
	    Audio629679.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + lineEnding + lineEnding + metadata.getSongTitle() : audioItem.title;
	    // A non-zero status selects the online text; the listener counts and bitrate follow, one
	    // per line.
	    shoutcastInfo = getString(
		metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
	    Audio629679.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnding +
	    Audio629679.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding +
	    Audio629679.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding +
	    Audio629679.this.getString(R.string.metadata_bitrate, metadata.bitrate);
	} else {
	    Audio629679.this.trackInfoTitle = audioItem.title;
	    shoutcastInfo = "";
	}
	Audio629679.this.trackInfoShoutcast = shoutcastInfo;
	Audio629679.this.trackInfoArtist = "";
	Audio629679.this.trackInfoAlbum = "";
	Audio629679.this.trackInfoYear = "";
	Audio629679.this.trackInfoDescription = audioItem.description;
    }

    /**
     * Track to start from the launch intent extra "AutoPlayTrack"; -1 means none, and it is reset
     * to -1 once consumed.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Called by the adapter when a row is tapped; a negative index is ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
	if (trackIndex < 0) {
	    return;
	}
	playTrack(trackIndex);
	getEventName();
	getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
	// Group id selects the action, and item id carries the track index that onContextItemSelected
	// reads back with getItemId. Groups used here: 6 track info, 1 ringtone, 2 notification, 3
	// alarm, 4 share, 12, 13 and 19 cache.
	if (playlist != null && playlist.isValidIndex(trackIndex)) {
	    // Without an item the header falls back to the generic title and the info entry is
	    // omitted, but the sound and share entries can still appear.
	    AudioItem track = playlist.getItem(trackIndex);
	    if (track != null) {
		menu.setHeaderTitle(track.title);
		menu.add(
		    6,
		    trackIndex,
		    0,
		    R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    // Ringtone entry is hidden on devices without a phone radio. setAsRingtone also refuses
	    // TYPE_RINGTONE there.
	    if (ringtoneEnabled
		    && hasTelephony()) {
		menu.add(
		    1,
		    trackIndex,
		    0,
		    R.string.audio_context_menu_ringtone);
	    }
	    if (notificationEnabled) {
		menu.add(
		    2,
		    trackIndex,
		    0,
		    R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmEnabled) {
		menu.add(
		    3,
		    trackIndex,
		    0,
		    R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		menu.add(
		    4,
		    trackIndex,
		    0,
		    R.string.audio_context_menu_share);
	    }
	    // Cache entries appear only for items that report themselves cacheable.
	    if (track != null && track.isCacheable()) {
		menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
		menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
		menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
	    }
	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio629679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(
	    R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    /**
     * Delegates to the shared helper with the theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
	return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted, the storage step resumes with the remembered type and track;
     * otherwise both pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == 50) {
	    if (canWriteSettings()) {
		if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
		    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
		}
	    } else {
		// user did not grant permission
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	    }
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and plays its current index (0 without a list);
     * pause and stop act only while bound. Previous and next go to the service when it plays this
     * list, otherwise they only move the local current index and redraw.
     */
    @Override
    public void onClick(View v) {
	if (v == null) {
	    return;
	}
	int id = v.getId();
	
	if (id == R.id.play) {
	    if (audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;

		android.content.Intent intent = new Intent(
		    audioService.getPlayAction(),
		    null,
		    this,
		    audioService.getClass());
		int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", currentTrack);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
		this.startService(intent);
		getEventName();
		getActivityTitleForAnalytics();
	    }
	} else if (id == R.id.pause) {
	    if (audioService != null) {
		android.content.Intent intent = new Intent(
		    audioService.getPauseAction(),
		    null,
		    this,
		    audioService.getClass());
		this.startService(intent);
	    }
	} else if (id == R.id.stop) {
	    if (audioService != null) {
		android.content.Intent intent = new Intent(
		    audioService.getStopAction(),
		    null,
		    this,
		    audioService.getClass());
		this.startService(intent);
	    }
	} else if (id == R.id.prev) {
	    if (isPlayingThisPlaylist()) {
		Intent i = new Intent(
		    audioService.getPreviousAction(),
		    null,
		    this,
		    audioService.getClass());
		this.startService(i);
	    } else {
		if (playlist != null) {
		    playlist.previous();
		    RecyclerView.Adapter adapter = playlistView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == R.id.next) {
	    if (isPlayingThisPlaylist()) {
		Intent i = new Intent(
		    audioService.getNextAction(),
		    null,
		    this,
		    audioService.getClass());
		this.startService(i);
	    } else {
		if (playlist != null) {
		    playlist.advance(Playlist.AdvanceReason.MANUAL);
		    RecyclerView.Adapter adapter = playlistView.getAdapter();
		    if (adapter != null) {
			adapter.notifyDataSetChanged();
		    }
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == R.id.indicator_shuffle) {
	    // Shuffle toggles between its two modes; the toast text tells the user the new state.
	    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
	    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		setShuffleMode(
		    Playlist.ShuffleMode.SHUFFLE,
		    getString(R.string.audio_shuffle_is_on));
	    } else {
		setShuffleMode(
		    Playlist.ShuffleMode.SEQUENTIAL,
		    getString(R.string.audio_shuffle_is_off));
	    }
	} else if (id == R.id.indicator_repeat) {
	    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
	    switch (repeatMode) {
		case ALL_TRACKS: {
		    setRepeatMode(
			Playlist.RepeatMode.OFF,
			getString(R.string.repeat_is_off));
		}
		break;
		case ONE_TRACK: {
		    setRepeatMode(
			Playlist.RepeatMode.ALL_TRACKS,
			getString(R.string.repeating_all_songs));
		}
		break;
		case OFF: {
		    setRepeatMode(
			Playlist.RepeatMode.ONE_TRACK,
			getString(R.string.repeating_current_song));
		}
		break;
		default:
		break;
	    }
	}
    }

    /**
     * The item id carries the track index and the group id the action. Known groups return true
     * even when their feature flag or a null check stops them; unknown groups and id -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	int position = item.getItemId();
	if (position != -1) {
	    int groupId = item.getGroupId();
	    switch (groupId) {
		case 6: {
		    // track info
		    if (playlist != null) {
			final AudioItem track = playlist.getItem(position);
			if (track != null) {
			    pendingTrackItem = track;
			    showDialog(3);
			}
		    }
		}
		break;
		// Sound types first need the write-settings permission; without it the settings screen is
		// offered and the storage step resumes from onActivityResult.
		case 1: {
		    if (ringtoneEnabled) {
			if (canWriteSettings()) {
			    setSoundWithPermission(1, position);
			} else {
			    requestWriteSettingsPermission(1, position);
			}
		    }
		}
		break;
		case 2: {
		    if (notificationEnabled) {
			if (canWriteSettings()) {
			    setSoundWithPermission(2, position);
			} else {
			    requestWriteSettingsPermission(2, position);
			}
		    }
		}
		break;
		case 3: {
		    if (alarmEnabled) {
			if (canWriteSettings()) {
			    setSoundWithPermission(3, position);
			} else {
			    requestWriteSettingsPermission(3, position);
			}
		    }
		}
		break;
		// The share text comes from buildTrackDescription, falling back to the app name, and is
		// sent as a plain-text ACTION_SEND.
		case 4: {
		    if (shareEnabled) {
			Intent i = null;
			if (playlist != null) {
			    AudioItem track = playlist.getItem(position);
			    if (track != null) {
				String content = buildTrackDescription(track);
				if (content.length() == 0) {
				    content = Audio629679.this.getString(
					R.string.listening_to,
					AppInfo.getAppName(
					    Audio629679.this,
					    appNameResId));
				}
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, content);
			    } else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (i != null) {
			    startActivity(i);
			}
		    }
		}
		break;
		// Group 11 builds a pending PLAY intent with track index, playlist id, manager prefix and
		// a pending load intent, then passes it to a cache download so playback can start once the
		// file is stored. Live streams are skipped.
		case 11: {
		    // download and play
		    if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null
				&& track.isCacheable()
				&& !track.type.isLiveStream()) {
			    // Each PendingIntent gets a fresh request code, so these intents are not merged
			    // with earlier ones that differ only in extras.
			    int id1 = RequestCodes.next();
			    Playlist toPlay = playlist;
			    String message = track.title;
			    android.content.Intent intent = new Intent(
				"com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
				null,
				this,
				AudioService.class);
			    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
			    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
			    if (toPlay != null) {
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", toPlay.id);
			    }
			    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629679_PlaylistManager.getActionPrefix());
			    if (message != null && !message.isEmpty()) {
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", message);
			    }
			    android.content.Intent loadPlaylist = Audio629679_PlaylistManager.createLoadIntent(
				this,
				"Audio629679_playlist.json");
			    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
				this,
				RequestCodes.next(),
				loadPlaylist,
				0));
			    PendingIntent pendingIntent = PendingIntent.getService(
				this,
				id1,
				intent,
				0);
			    if (pendingIntent != null) {
				if (audioCacheService != null) {
				    audioCacheService.download(track.url, false, true, pendingIntent);
				} else {
				    Intent intent1 = new Intent(
					"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
					null,
					getApplicationContext(),
					AudioCacheService.class);
				    intent1.putExtra(
					"com.rentafen.fayrouz.fai_rouz.extra.FROM_URI",
					track.url);
				    intent1.putExtra(
					"com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY",
					true);
				    intent1.putExtra(
					"com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT",
					pendingIntent);
				    startService(intent1);
				}
				getEventName();
				getActivityTitleForAnalytics();
			    } else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    }
			}
		    }
		}
		break;
		case 12: {
		    // download
		    if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null
				&& track.isCacheable()
				&& !track.type.isLiveStream()) {
			    // When bound, the cache service is called directly; otherwise a DOWNLOAD intent
			    // with autoplay off starts it.
			    if (audioCacheService != null) {
				audioCacheService.startDownload(track.url);
			    } else {
				Intent intent = new Intent(
				    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
				    null,
				    getApplicationContext(),
				    AudioCacheService.class);
				intent.putExtra(
				    "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI",
				    track.url);
				intent.putExtra(
				    "com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY",
				    false);
				startService(intent);
			    }
			}
		    }
		}
		break;
		case 13: {
		    // cancel download
		    if (playlist != null && audioCacheService != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
			    audioCacheService.cancelDownload(track.url);
			}
		    }
		}
		break;
		// Groups 14 and 15 both play the chosen track.
		case 14:
		case 15: {
		    playTrack(position);
		    getEventName();
		    getActivityTitleForAnalytics();
		}
		break;
		// Pause and stop act only on the track that is current in the list the service is playing.
		case 16: {
		    // pause
		    if (audioService != null && playlist != null
			    && playlist.isSamePlaylist(audioService.getPlaylist())
			    && playlist.isCurrentIndex(position)) {
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			android.content.Intent intent = new Intent(
			    audioService.getPauseAction(),
			    null,
			    this,
			    audioService.getClass());
			this.startService(intent);
		    }
		}
		break;
		case 17: {
		    // stop
		    if (audioService != null && playlist != null
			    && playlist.isSamePlaylist(audioService.getPlaylist())
			    && playlist.isCurrentIndex(position)) {
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			android.content.Intent intent = new Intent(
			    audioService.getStopAction(),
			    null,
			    this,
			    audioService.getClass());
			this.startService(intent);
		    }
		}
		break;
		// Play from the beginning: on the service's current track it seeks to 0 and clears the
		// saved progress; on any other track it only clears the saved progress, which needs the
		// cache service. The list redraws only when something changed.
		case 18: {
		    // play from the beginning
		    boolean canPlay = false;
		    if (audioService != null
			    && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
			    audioService.startIndex = 0;
			    audioService.setAutoPlay(false);
			    audioService.seekTo(0);
			    if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getUrl(position), 0);
			    }
			    canPlay = true;
			} else {
			    if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getUrl(position), 0);
				canPlay = true;
			    }
			}
			if (canPlay) {
			    RecyclerView.Adapter adapter = playlistView.getAdapter();
			    if (adapter != null) {
				adapter.notifyDataSetChanged();
			    }
			}
		    }
		}
		break;
		// Deletion goes through the bound cache service, or a DELETE start intent when unbound.
		case 19: {
		    // delete cached file
		    if (playlist != null) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
			    if (audioCacheService != null) {
				audioCacheService.deleteFromCache(track.url);
			    } else {
				Intent intent = new Intent(
				    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
				    null,
				    getApplicationContext(),
				    AudioCacheService.class);
				intent.putExtra(
				    "com.rentafen.fayrouz.fai_rouz.extra.FROM_URI",
				    track.url);
				startService(intent);
			    }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	broadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio629679_activity_title);
	
	// The controls are inflated from a ViewStub; NO_ID lets the inflated layout keep its own ids.
	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	if (viewStub != null) {
	    viewStub.setLayoutResource(R.layout.music_controls);
	    viewStub.setInflatedId(View.NO_ID);
	    View view = viewStub.inflate();
	    if (view == null) {
		viewStub.setVisibility(View.GONE);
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
	
	ImageButton view = (ImageButton) findViewById(R.id.prev);
	if (view != null) {
	    view.setOnClickListener(this);
	}

	view = (ImageButton) findViewById(R.id.next);
	if (view != null) {
	    view.setOnClickListener(this);
	}

	view = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (view != null) {
	    view.setOnClickListener(this);
	}

	view = (ImageButton) findViewById(R.id.indicator_repeat);
	if (view != null) {
	    view.setOnClickListener(this);
	}

	playlistView = (RecyclerView) findViewById(R.id.recycler);
	// The layout must contain the recycler; it is used without a null check.
	playlistView.setHasFixedSize(true);

	layoutManager = new LinearLayoutManager(this);
	playlistView.setLayoutManager(layoutManager);

	if (appNameResId == -1) {
	    appNameResId = AppInfo.getAppNameResId(this);
	}

	// restored is true when the info dialog was showing or a fetch was pending; either case makes
	// the playlist load use maxAge 0 instead of 24 hours.
	boolean restored = false;
	if (savedInstanceState != null) {
	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    restored = showingTrackInfo;
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    if (pendingTrackItem != null) {
		restored = true;
	    }
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    statusText = savedInstanceState.getString("StatusText");
	    if (statusText != null) {
		setTrackTitle(statusText);
	    }
	    startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	boolean fromNotification = false;
	Intent intent = getIntent();
	if (intent != null) {
	    pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    fromNotification = intent.getBooleanExtra("fromNotification", false);
	}
	// Autoplay applies only to a fresh start not opened from a notification; recreation never
	// autoplays.
	autoPlayPending = savedInstanceState == null && !fromNotification;

	// Three cases: manager idle and list expandable loads the saved file; manager idle and not
	// expandable builds the list from resources and shows it now; manager busy waits for its
	// broadcast, showing the spinner while it expands.
	if (!Audio629679_PlaylistManager.isLoading(this)) {
	    playlistExpandable = Playlist.isExpandable(
		this,
		R.array.Audio629679_track_types,
		R.array.Audio629679_track_files);
	    if (playlistExpandable) {
		needRefreshAction = true;
		// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds.
		long maxAge = 0;
		if (!showingTrackInfo
			&& !restored) {
		    maxAge = 24 * 60 * 60 * 1000; // 24 hours
		}
		startPlaylistLoad(maxAge);
	    } else {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio629679/playlist_11";
		builder = builder.withResources(
		    this, 
		    R.array.Audio629679_track_files,
		    R.array.Audio629679_track_titles,
		    R.array.Audio629679_track_descriptions,
		    R.array.Audio629679_track_types);
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		this.playlist = builder.build();
		refreshPlaylistView();
	    }
	} else {
	    // On a fresh start the expandable flags are computed here; on recreation they came from
	    // the bundle.
	    if (savedInstanceState == null) {
		boolean canExpand = Playlist.isExpandable(
		    this,
		    R.array.Audio629679_track_types,
		    R.array.Audio629679_track_files);
		playlistExpandable = canExpand;
		needRefreshAction = canExpand;
	    }
	    if (Audio629679_PlaylistManager.isExpanding(this)) {
		startRefreshAnimation();
	    }
	}
	
	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadAd(this, adContainer);
	
	// The current rotation is stored in displayRotation.
	Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (defaultDisplay != null) {
	    displayRotation = defaultDisplay.getRotation();
	}
	
	// -1 makes applyThemeColor derive the colour from the toolbar theme.
	applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each is created once and prepared on every show. Dialog 2 is the track info
     * view, kept in trackInfoView for onPrepareDialog; dialog 3 is the indeterminate progress
     * dialog whose cancel stops the running task and is removed so it is recreated next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	switch (id) {
	    case 2: {
		// track info
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this)
		    .setTitle(R.string.audio_context_menu_track_info)
		    .setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			    @Override
			    public final void onClick(DialogInterface dialog, int which) {
				Audio629679.this.showingTrackInfo = false;
			    }
			})
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
			    Audio629679.this.showingTrackInfo = false;
			}
		    })
		    .create();
	    }
	    break;
	    case 3: {
		// waiting for track info
		ProgressDialog progressDialog = new ProgressDialog(this);
		dialog = progressDialog;
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		    @Override
		    public final void onCancel(DialogInterface dialog) {
			if (Audio629679.this.currentTask != null) {
			    Audio629679.this.currentTask.cancel(true);
			    Audio629679.this.currentTask = null;
			    Audio629679.this.pendingTrackItem = null;
			    Audio629679.this.removeDialog(3);
			}
		    }
		});
	    }
	    break;
	    default: {
		dialog = super.onCreateDialog(id);
	    }
	}
	return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(
	    R.menu.audio_list_options_menu,
	    menu);
	if (shareMenuEnabled) {
	    MenuItem shareMenuItem = menu.findItem(R.id.share);
	    if (shareMenuItem != null) {
		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (shareMenuItem != null) {
		    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}
	// The refresh item is kept only when needed; a spinner requested earlier starts now that the
	// item exists.
	if (needRefreshAction) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (startProgressPending) {
		startRefreshAnimation();
	    }
	} else {
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadAd(this, adContainer);
    }

    /**
     * Stops any running info task; audioService is nulled here and nowhere else.
     */
    @Override
    public void onDestroy() {
	if (currentTask != null) {
	    currentTask.cancel(true);
	    currentTask = null;
	}
	pendingTrackItem = null;
	audioService = null;
	super.onDestroy();
    }

    /**
     * Handled items set result; the shuffle items leave it false, so super.onOptionsItemSelected
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;
	Playlist.RepeatMode repeatMode = null;
	Playlist.ShuffleMode shuffleMode = null;
	int id = item.getItemId();
	switch (id) {
	    case R.id.goto_current_track: {
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		result = true;
	    }
	    break;
	    // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
	    // restore it.
	    case R.id.refresh: {
		saveListState();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		result = true;
	    }
	    break;
	    case R.id.shuffle_mode_on: {
		// Shuffle is on
		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		setShuffleMode(shuffleMode, null);
	    }
	    break;
	    case R.id.shuffle_mode_off: {
		// Shuffle is off
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		setShuffleMode(shuffleMode, null);
	    }
	    break;
	    case R.id.repeat_mode_off: {
		// no repeat
		if (playlist != null) {
		    repeatMode = Playlist.RepeatMode.OFF;
		    setRepeatMode(
			repeatMode,
			null);
		    result = true;
		}
	    }
	    break;
	    case R.id.repeat_mode_single: {
		// repeat one song
		if (playlist != null) {
		    repeatMode = Playlist.RepeatMode.ONE_TRACK;
		    setRepeatMode(
			repeatMode,
			null);
		    result = true;
		}
	    }
	    break;
	    case R.id.repeat_mode_all: {
		if (playlist != null) {
		    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		    setRepeatMode(
			repeatMode,
			null);
		    result = true;
		}
	    }
	    break;
	    case R.id.stop: {
		if (audioService != null) {
		    android.content.Intent intent2 = new Intent(
			audioService.getStopAction(),
			null,
			this,
			audioService.getClass());
		    this.startService(intent2);
		}
		result = true;
	    }
	    break;
	    // With a loaded service track, shares its now-playing text (skipping the no_track text)
	    // plus the url of a remote item; otherwise the local current item's description; if still
	    // empty, the app name.
	    case R.id.share: {
		String nowPlurringText = "";
		if (audioService != null
			&& audioService.hasTrack()) {
		    String title = audioService.getNowPlayingText();
		    if (title != null 
			    && title.length() > 0
			    && !title.equals(
				getString(R.string.no_track))) {
			nowPlurringText = getString(
			    R.string.listening_to, 
			    title);
		    }

		    AudioItem audioItem = audioService.getCurrentItem();
		    if (audioItem != null
			    && audioItem.isRemote()) {
			if (nowPlurringText.length() > 0) {
			    nowPlurringText += " ";
			}
			nowPlurringText += audioItem.url;
		    }
		} else {
		    if (playlist != null
			    && playlist.getCurrentIndex() != -1) {
			nowPlurringText = buildTrackDescription(playlist.getCurrentItem());
		    }
		}
		String content = nowPlurringText;
		if (content.length() == 0) {
		    content = Audio629679.this.getString(
			R.string.listening_to,
			AppInfo.getAppName(
			    Audio629679.this,
			    appNameResId));
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_TEXT, content);
		startActivity(i);
		result = true;
	    }
	    break;
	}
	return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current track to the activity preferences.
     */
    @Override
    public void onPause() {
	super.onPause();
	saveListState();
	configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	    // Title always shows, with a fallback text; each of the other five sections shows only
	    // when its text is non-empty.
	    case 2: {
		if (showingTrackInfo
			&& trackInfoView != null) {
		    TextView textView = null;
		    View heading = null;
		    View line = null;
		    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    if (textView != null) {
			textView.setText(
			    (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
		    }
		    heading = trackInfoView.findViewById(R.id.artist_heading);
		    line = trackInfoView.findViewById(R.id.artist_line);
		    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (heading != null) {
			    heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
			    line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
			    textView.setText(trackInfoArtist);
			    textView.setVisibility(View.VISIBLE);
			}
		    } else {
			if (heading != null) {
			    heading.setVisibility(View.GONE);
			}
			if (line != null) {
			    line.setVisibility(View.GONE);
			}
			if (textView != null) {
			    textView.setVisibility(View.GONE);
			}
		    }
		    heading = trackInfoView.findViewById(R.id.album_heading);
		    line = trackInfoView.findViewById(R.id.album_line);
		    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (heading != null) {
			    heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
			    line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
			    textView.setText(trackInfoAlbum);
			    textView.setVisibility(View.VISIBLE);
			}
		    } else {
			if (heading != null) {
			    heading.setVisibility(View.GONE);
			}
			if (line != null) {
			    line.setVisibility(View.GONE);
			}
			if (textView != null) {
			    textView.setVisibility(View.GONE);
			}
		    }
		    heading = trackInfoView.findViewById(R.id.year_heading);
		    line = trackInfoView.findViewById(R.id.year_line);
		    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (heading != null) {
			    heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
			    line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
			    textView.setText(trackInfoYear);
			    textView.setVisibility(View.VISIBLE);
			}
		    } else {
			if (heading != null) {
			    heading.setVisibility(View.GONE);
			}
			if (line != null) {
			    line.setVisibility(View.GONE);
			}
			if (textView != null) {
			    textView.setVisibility(View.GONE);
			}
		    }
		    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    line = trackInfoView.findViewById(R.id.shoutcast_line);
		    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (heading != null) {
			    heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
			    line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
			    textView.setText(trackInfoShoutcast);
			    textView.setVisibility(View.VISIBLE);
			}
		    } else {
			if (heading != null) {
			    heading.setVisibility(View.GONE);
			}
			if (line != null) {
			    line.setVisibility(View.GONE);
			}
			if (textView != null) {
			    textView.setVisibility(View.GONE);
			}
		    }
		    heading = trackInfoView.findViewById(R.id.description_heading);
		    line = trackInfoView.findViewById(R.id.description_line);
		    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (heading != null) {
			    heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
			    line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
			    textView.setText(trackInfoDescription);
			    textView.setVisibility(View.VISIBLE);
			    // The scroll is posted so it runs after the new text has been laid out.
			    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			    if (scrollView != null) {
				scrollView.post(new Runnable() { 
					@Override
					public final void run() { 
					    scrollView.scrollTo(0, trackInfoScrollY);
					}
				    });
			    }
			}
		    } else {
			if (heading != null) {
			    heading.setVisibility(View.GONE);
			}
			if (line != null) {
			    line.setVisibility(View.GONE);
			}
			if (textView != null) {
			    textView.setVisibility(View.GONE);
			}
		    }
		}
	    }
	    break;
	    // Preparing dialog 3 starts the info fetch, so each showing of the progress dialog starts
	    // one task.
	    case 3: {
		final AudioItem audioItem = pendingTrackItem;
		if (audioItem != null) {
		    // Live streams are queried for Shoutcast metadata. Assets and files are read by
		    // AssetInfoTask or StreamInfoTask instead.
		    if (audioItem.type.isLiveStream()) {
			// A live stream url equal to lastBadHtml skips the network query and shows the info
			// with empty metadata.
			if (isNewHtml(audioItem.url)) {
			    pendingTrackItem = audioItem;
			    StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio629679TrackInfoDownloadListener(this, audioItem));
			    currentTask = shoutcastTask;
			    shoutcastTask.execute(new String[] { audioItem.url });
			} else {
			    Audio629679.this.showTrackInfo(
				audioItem,
				ShoutcastMetadata.empty());
			}
		    } else {
			pendingTrackItem = audioItem;
			Audio629679TrackInfoLoadedCallback infoListener = new Audio629679TrackInfoLoadedCallback(this, audioItem);
			if (audioItem.isAsset()) {
			    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
			    currentTask = assetTask;
			    try {
				String uri = audioItem.url;
				String folder = playlist != null ? playlist.folder : null;
				// Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
				// folder uses the url alone.
				String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
				assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
			    } catch (IOException e) {
				e.printStackTrace();
				currentTask = null;
				pendingTrackItem = null;
				if (handler != null) {
				    handler.post(new Audio629679TrackInfoFallbackTask(this, audioItem));
				}
			    }
			} else {
			    StreamInfoTask fileTask = new StreamInfoTask(infoListener);
			    currentTask = fileTask;
			    fileTask.execute(new String[] { audioItem.url });
			}
		    }
		} else {
		    // No pending item, for example after recreation without one. The progress dialog is
		    // removed after onPrepareDialog returns, with a toast.
		    if (handler != null) {
			handler.post(new Audio629679TrackInfoErrorTask(this));
		    }
		}
	    }
	    break;
	    default:
	}
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// check the menu items that match the current shuffle and repeat modes
	MenuItem rootMenuItem = menu.findItem(R.id.shuffle_mode);
	if (rootMenuItem != null) {
	    SubMenu subMenu = rootMenuItem.getSubMenu();
	    if (subMenu != null) {
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
		MenuItem menuItem = subMenu.findItem(menuItemId);
		if (menuItem != null) {
		    menuItem.setChecked(true);
		}
	    }
	}
	rootMenuItem = menu.findItem(R.id.repeat_mode);
	if (rootMenuItem != null) {
	    SubMenu subMenu = rootMenuItem.getSubMenu();
	    if (subMenu != null) {
		Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		int menuItemId = R.id.repeat_mode_off; 
		switch (repeatMode) {
		    case ONE_TRACK: {
			menuItemId = R.id.repeat_mode_single;
		    }
		    break;
		    case ALL_TRACKS: {
			menuItemId = R.id.repeat_mode_all;
		    }
		    break;
		    default: break;
		}
		MenuItem menuItem = subMenu.findItem(menuItemId);
		if (menuItem != null) {
		    menuItem.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types passed as request codes; pending values are cleared
     * afterwards for every code, including those forwarded to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	switch (requestCode) {
	    case 1: {
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		}
	    }
	    break;
	    case 2: {
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
	    }
	    break;
	    case 3: {
		if (grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		}
	    }
	    break;
	    default: {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	pendingPermissionType = -1;
	pendingTrackIndex = -1;
    }

    int displayRotation = -1;
    
    /**
     * Only for expandable lists: status EXPANDED re-expands from resources, SAVED reloads the
     * file; any other status does nothing.
     */
    @Override
    protected void onRestart() {
	super.onRestart();
	if (!playlistExpandable) {
	    return;
	}
	AdManager.refresh();
	PlaylistStatus status = Audio629679_PlaylistManager.getStatus(this);
	if (status == PlaylistStatus.EXPANDED) {
	    expandPlaylist();
	} else if (status == PlaylistStatus.SAVED) {
	    // 24 * 60 * 60 * 1000 * 1 is 86,400,000 milliseconds.
	    long maxAge = 24 * 60 * 60 * 1000 * 1; // 1 day
	    startPlaylistLoad(maxAge);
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
    public  Object onRetainCustomNonConfigurationInstance() {
	configChanging = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog is showing; otherwise onCreate
     * restores the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (pendingTrackItem != null) {
	    outState.putParcelable("GettingTrackInfo", pendingTrackItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
	    View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    if (scrollView != null) {
		trackInfoScrollY =  scrollView.getScrollY();
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    }
	}
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
	super.onStart();
	// The bind intent uses the START action with player type 0; BIND_AUTO_CREATE creates the
	// service if it is not running.
	playerType = PodcastPreferences.getPlayerType(this);
	// bind to Service if not playing
	if (!serviceBound && !serviceBinding) {
	    serviceBinding = true;
	    android.content.Intent serviceIntent = new Intent(
		"com.rentafen.fayrouz.fai_rouz.audio.action.START",
		null,
		this,
		AudioService.class);
	    serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
	    bindService(
		serviceIntent, 
		playbackConnection,
		Context.BIND_AUTO_CREATE);
	}
	// Each receiver is created and registered only if the previous onStop cleared it, so one
	// onStart never registers a second copy.
	if (audioServiceReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
	    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver = new AudioServiceReceiver();
	    if (audioServiceReceiver != null) {
		broadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }
	}
	if (ringtoneReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
	    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    ringtoneReceiver = new SetRingtoneReceiver();
	    if (ringtoneReceiver != null) {
		broadcastManager.registerReceiver(ringtoneReceiver, filter);
	    }
	}
	if (playlistManagerReceiver == null) {
	    IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.ERROR");
	    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	    playlistManagerReceiver = new PlaylistManagerReceiver();
	    if (playlistManagerReceiver != null) {
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }
	}
	// The cache service is bound again on every start where it is not already bound.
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
	// Before the service connects this shows the idle state; onServiceConnected calls it again.
	updateControls();
    }

    /**
     * The playlist is saved before anything is unbound; view references are nulled so they are
     * looked up again after restart.
     */
    @Override
    public void onStop() {
	super.onStop();
	if (playlistExpandable
		&& !Audio629679_PlaylistManager.isSaving(this)) {
	    savePlaylist();
	}
	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}
	if (serviceBound) {
	    unbindService(playbackConnection);
	    serviceBound = false;
	    serviceBinding = false;
	}
	if (audioServiceReceiver != null) {
	    broadcastManager.unregisterReceiver(audioServiceReceiver);
	    audioServiceReceiver = null;
	}
	if (ringtoneReceiver != null) {
	    broadcastManager.unregisterReceiver(ringtoneReceiver);
	    ringtoneReceiver = null;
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
	trackTitleView = null;
	seekBar = null;
	stopRefreshAnimation();
    }

    /**
     * A colour of -1 leaves the controls background unchanged, but the item colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int itemColor) {
	if (color != -1) {
	    toolbarColor = color;
	    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	    if (musicControls != null) {
		musicControls.setBackgroundColor(toolbarColor);
	    }
	}
	applyThemeColor(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    /**
     * Gives the manager an unexpanded playlist carrying the current modes as a template, plus the
     * resource array ids, and asks it to save after expanding. Completion arrives as
     * PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    void expandPlaylist() {
	android.content.Intent intent2 = new Intent(
	    "com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.action.EXPAND",
	    null,
	    getApplicationContext(),
	    Audio629679_PlaylistManager.class);

	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.path = "Audio629679/playlist_11";
	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
	builder.shuffleMode = getEffectiveShuffleMode();
	builder.repeatMode = getEffectiveRepeatMode();
	builder.ownerClassName = getClass().getName();
	Audio629679_PlaylistManager.setCurrentPlaylist(builder.build());
	intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629679_track_files);
	intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629679_track_titles);
	intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629679_track_descriptions);
	intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629679_track_types);
	intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629679_playlist.json");
	intent2.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	this.startService(intent2);
	startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use or hands it the new list, restores the saved scroll
     * position, then applies pending autoplay under the same rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
	if (playlistView == null) {
	    return;
	}
	if (playlistView.getAdapter() == null) {
	    playlistView.setAdapter(new PlaylistAdapter(
		this,
		this, // TrackClickListener
		this, // ContextMenuListener
		playlist, 
		R.layout.audio_list_row_audio629679));
	} else {
	    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
	    if (adapter != null) {
		adapter.setPlaylist(playlist);
	    }
	}
	restoreListScrollPosition();
	if (playlist != null && audioService != null) {
	    if (pendingAutoPlayTrack >= 0) {
		boolean isPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped()
			|| (audioService.isPaused()
			    && !isPlayingSameList)) {
		    playTrack(pendingAutoPlayTrack);
		}
		pendingAutoPlayTrack = -1;
	    } else {
		if (!autoPlayPending) {
		    return;
		}
		boolean isPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
		if (audioService.isStopped()
			|| (audioService.isPaused()
			    && !isPlayingSameList)) {
		    playTrack(0);
		}
	    }
	    autoPlayPending = false;
	}
    }

    /**
     * For -1 the primary colour of the toolbar theme becomes the active colour; if no theme
     * resolves, activeColor keeps its previous value. Play, pause, previous, next and the time and
     * title texts use activeColor, while shuffle and repeat start with inactiveColor.
     */
    private void applyThemeColor(int themeColor) {
	if (themeColor == -1) {
	    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (themeResId != 0) {
		themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
		activeColor = themeColor;
	    }
	} else {
	    activeColor = themeColor;
	}
	inactiveColor = activeColor;
	int selectorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (selectorResId != 0) {
	    inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, selectorResId), activeColor);
	}
	
	ImageView imageView = (ImageView) findViewById(R.id.play);
	if (imageView != null) {
	    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	imageView = (ImageView) findViewById(R.id.pause);
	if (imageView != null) {
	    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	TextView textView = (TextView) findViewById(R.id.track_title);
	if (textView != null) {
	    textView.setTextColor(activeColor);
	}
	
	textView = (TextView) findViewById(R.id.time_current);
	if (textView != null) {
	    textView.setTextColor(activeColor);
	}
	
	imageView = (ImageView) findViewById(R.id.prev);
	if (imageView != null) {
	    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	imageView = (ImageView) findViewById(R.id.next);
	if (imageView != null) {
	    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	
	imageView = (ImageView) findViewById(R.id.indicator_shuffle);
	if (imageView != null) {
	    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	
	imageView = (ImageView) findViewById(R.id.indicator_repeat);
	if (imageView != null) {
	    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}

	textView = (TextView) findViewById(R.id.time_total);
	if (textView != null) {
	    textView.setTextColor(activeColor);
	}
    }

    /**
     * Reads "listIndex" from the activity preferences, defaulting to 0.
     */
    private void restoreListScrollPosition() {
	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	if (preferences != null) {
	    int index = preferences.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(index);
	    }
	}
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as -1 maps to 0; commit writes
     * synchronously.
     */
    private void saveListState() {
	if (layoutManager != null) {
	    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (index == -1) {
		index = 0;
	    }
	    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
		    editor.putInt("listIndex", index);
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
     * The list travels through the manager's static setCurrentPlaylist, set before the service
     * starts, not as an intent extra.
     */
    private void savePlaylist() {
	android.content.Intent intent = new Intent(
	    "com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.action.SAVE",
	    null,
	    this,
	    Audio629679_PlaylistManager.class);
	intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629679_playlist.json");
	Audio629679_PlaylistManager.setCurrentPlaylist(playlist);
	this.startService(intent);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
	StringBuilder eventBuilder = new StringBuilder("Audio");
	eventBuilder.append("_event");
	return eventBuilder.toString().toLowerCase();
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	new AlertDialog.Builder(this)
	    .setMessage(message)
	    .setPositiveButton(android.R.string.ok, listener)
	    .setNegativeButton(android.R.string.cancel, listener)
	    .setOnCancelListener(cancelListener)
	    .create()
	    .show();
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
	int labelResId = 0;
	switch (type) {
	    case RingtoneManager.TYPE_RINGTONE: {
		labelResId = R.string.ringtone;
	    }
	    break;
	    case RingtoneManager.TYPE_NOTIFICATION: {
		labelResId = R.string.notification_sound;
	    }
	    break;
	    case RingtoneManager.TYPE_ALARM: {
		labelResId = R.string.alarm_sound;
	    }
	    break;
	    default: {
		throw new IllegalArgumentException("Invalid type: " + type);
	    }
	}
	return getString(labelResId);
    }

    /**
     * Below Android 6.0 no check is made and true is returned.
     */
    private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    return Settings.System.canWrite(this);
	} else {
	    return true;
	}
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
	boolean hasTelephony = true;
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	if (telephonyManager != null) {
	    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		hasTelephony = false;
	    }
	}
	return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
	String state = Environment.getExternalStorageState();
	boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
	return mounted;
    }

    /**
     * Remembers type and track, then on OK opens the system write-settings screen for this package
     * with request code 50, answered in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackPosition) {
	pendingPermissionType = soundType;
	this.pendingTrackIndex = trackPosition;
	showConfirmDialog(
	    getString(R.string.write_settings_permission_request),
	    new DialogInterface.OnClickListener() {

		@Override
		public final void onClick(DialogInterface dialog, int which) {
		    switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
			    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
			    Audio629679.this.startActivityForResult(intent, 50);
			    break;
			case DialogInterface.BUTTON_NEGATIVE:
			default: {
			    pendingPermissionType = -1;
			    Audio629679.this.pendingTrackIndex = -1;
			}
			break;
		    }
		}
	    },
	    new DialogInterface.OnCancelListener() {

		@Override
		public final void onCancel(DialogInterface dialog) {
		    pendingPermissionType = -1;
		    Audio629679.this.pendingTrackIndex = -1;
		}
	    });
    }

    /**
     * Without a refresh item the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
	boolean startPending;
	if (refreshMenuItem != null) {
	    MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
	    startPending = false;
	} else {
	    // the menu item is not there yet; start once the menu is created
	    startPending = true;
	}
	startProgressPending = startPending;
    }

    private void stopRefreshAnimation() {
	if (refreshMenuItem != null) {
	    MenuItemCompat.setActionView(refreshMenuItem, null);
	}
	startProgressPending = false;
    }

    /**
     * The local index is set first; the adapter lookup then decides whether the index is playable.
     * When unbound it binds with the play intent and returns, leaving updateControls to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
	if (playlist != null) {
	    playlist.setCurrentIndex(trackIndex);
	}
	PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
	AudioItem selectedItem = null;
	if (adapter != null) {
	    selectedItem = (AudioItem) adapter.getItem(trackIndex);
	}
	if (selectedItem != null && audioService != null) {
	    audioService.setPlaylist(playlist);
	    audioService.startIndex = 0;
	    audioService.setAutoPlay(false);

	    Intent intent = new Intent(
		audioService.getPlayAction(),
		null,
		this, 
		audioService.getClass());
	    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
	    this.startService(intent);

	    // Nulling the view makes updateControls take the title from the service again.
	    trackTitleView = null;
	    if (!serviceBound) {
		serviceBinding = true;
		this.bindService(
		    intent, 
		    playbackConnection,
		    Context.BIND_AUTO_CREATE);
		return;
	    }
	    updateControls();
	}
    }

    private void startTitleBlink() {
	if (titleBlinker != null) {
	    titleBlinker.start();
	}
    }

    /**
     * The blink stops only when the time view is known; it is then forced visible.
     */
    private void stopTitleBlink() {
	if (titleBlinker != null
		&& currentTimeView != null) {
	    titleBlinker.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    /**
     * The text is remembered even when the title view cannot be found.
     */
    private void setTrackTitle(String songTitle) {
	statusText = songTitle;
	if (trackTitleView == null) {
	    trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
	    trackTitleView.setText(songTitle);
	}
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and unknown modes
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
	ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (button != null) {
	    int color;
	    switch (shuffleMode) {
		case SEQUENTIAL:
		    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    color = inactiveColor;
		    break;
		case SHUFFLE:
		    color = activeColor;
		    break;
		default:
		    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    return;
	    }
	    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon, tinted
     * inactive and active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
	ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
	if (view != null) {
	    int color;
	    switch (repeatMode) {
		case OFF:
		    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    color = inactiveColor;
		    break;
		case ONE_TRACK:
		    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    color = activeColor;
		    break;
		case ALL_TRACKS:
		    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    color = activeColor;
		    break;
		default:
		    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    return;
	    }
	    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
    }

    private void updateModeIcons() {
	updateShuffleIcon(getEffectiveShuffleMode());
	updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * The local list reshuffles on SHUFFLE. The service list takes the same mode but reshuffles
     * only when its order differs from the local list, or there is no local list. The mode is
     * saved under "PLAYLIST_MODE" and any message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
	if (playlist != null) {
	    playlist.shuffleMode = shuffleMode;
	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		playlist.shuffle();
	    }
	}
	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	if (servicePlaylist != null) {
	    servicePlaylist.shuffleMode = shuffleMode;
	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		if (this.playlist != null) {
		    if (!servicePlaylist.hasSameOrder(this.playlist)) {
			servicePlaylist.shuffle();
		    }
		} else {
		    servicePlaylist.shuffle();
		}
	    }
	}
	updateShuffleIcon(shuffleMode);
	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString("PLAYLIST_MODE", shuffleMode.name());
		editor.commit();
	    }
	}
	if (message != null
		&& message.length() > 0) {
	    showToast(message);
	}
    }

    /**
     * The saved mode wins; since getSavedShuffleMode supplies SEQUENTIAL as default, the fallbacks
     * run only when getAudioPreferences returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
	Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
	if (shuffleMode == null) {
	    if (playlist != null) {
		shuffleMode = playlist.shuffleMode;
	    } else if (audioService != null) {
		shuffleMode = audioService.getShuffleMode();
	    } else {
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and saves it under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	if (audioService != null) {
	    audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
	    playlist.repeatMode = repeatMode;
	}
	updateRepeatIcon(repeatMode);
	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
	    }
	}
	if (message != null
		&& message.length() > 0) {
	    showToast(message);
	}
    }

    /**
     * As for shuffle, the saved mode wins and the fallbacks run only without preferences.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
	if (repeatMode == null) {
	    if (playlist != null) {
		repeatMode = playlist.repeatMode;
	    } else if (audioService != null) {
		repeatMode = audioService.getRepeatMode();
	    } else {
		repeatMode = Playlist.RepeatMode.OFF;
	    }
	}
	return repeatMode;
    }

    /**
     * Modes live in this named preferences file, separate from the activity preferences that hold
     * the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
	String filename = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
	SharedPreferences preferences = getSharedPreferences(
	    filename,
	    Context.MODE_PRIVATE);
	return preferences;
    }

    /**
     * A stored name that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
	Playlist.ShuffleMode shuffleMode = null;
	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null) {
	    String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	    shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
	}
	return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
	Playlist.RepeatMode repeatMode = null;
	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null) {
	    String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
	}
	return repeatMode;
    }

    // brings the service playlist in line with the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
	    Playlist otherList = audioService.getPlaylist();
	    if (otherList != null) {
		Playlist.sync();
		// When the service list does not match the local list but isSamePlaylist matches the new
		// one, the service's current track carries over: its index if it still points at the
		// service's current item, else a lookup by item, then by url. A service list for another
		// playlist is left untouched.
		if (!otherList.matches(this.playlist)) {
		    if (!otherList.isSamePlaylist(newPlaylist)) {
			return;
		    }
		    int currentTrackIndex = otherList.getCurrentIndex();
		    if (currentTrackIndex == -1
			    || !AudioItem.areSame(otherList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null) {
			    currentTrackIndex = newPlaylist.indexOf(currentTrack);
			    if (currentTrackIndex == -1) {
				currentTrackIndex = newPlaylist.indexOf(currentTrack.url);
			    }
			} else {
			    currentTrackIndex = -1;
			}
		    }
		    if (newPlaylist.isValidIndex(currentTrackIndex)) {
			newPlaylist.setCurrentIndex(currentTrackIndex);
		    }
		}
		// The new list takes the service's playback state before being handed over.
		newPlaylist.playerState = audioService.getState();
	    }
	    audioService.setPlaylist(newPlaylist);
	    audioService.startIndex = 0;
	}
    }

    /**
     * A missing seek bar means the controls are not inflated, so nothing is updated. While the
     * service plays this list the bar spans the track duration in milliseconds and polls every
     * second while playing; otherwise everything resets to the idle state.
     */
    private void updateControls() {
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar == null) {
	    return;
	}
	if (audioService != null && isPlayingThisPlaylist()) {
	    seekBar.setEnabled(true);
	    if (audioService.hasTrack()) {
		seekBar.setMax(audioService.getDuration());
		// The service text overwrites the title only when no title view is cached, no status is
		// known, or the no_track text is showing.
		if (trackTitleView == null
			|| statusText == null
			|| statusText.equals(getString(R.string.no_track))) {
		    setTrackTitle(audioService.getNowPlayingText());
		}
		int currentTime = audioService.getCurrentPosition();
		String currentTimeText;
		// A position of -1 means unknown and shows as "0:00".
		if (currentTime != -1) {
		    seekBar.setProgress(currentTime);
		    currentTimeText = TimeFormatter.format(currentTime);
		} else {
		    seekBar.setProgress(0);
		    currentTimeText = "0:00";
		}
		setCurrentTime(currentTimeText);
		int duration = audioService.getDuration();
		setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
		
		if (audioService.isPlaying()) {
		    seekBar.postDelayed(progressRunnable, 1000L);
		}
	    } else {
		seekBar.setProgress(0);
	    }
	    // The listener is replaced on every call; only user drags seek, and only while the service
	    // plays this list.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    if (fromUser && audioService != null) {
			if (isPlayingThisPlaylist()) {
			    audioService.seekTo(progress);
			}
			Audio629679.this.setCurrentTime(
			    TimeFormatter.format(progress));
		    }
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	    });
	    updatePlayPauseButtons(audioService.isPlaying());
	} else {
	    seekBar.setEnabled(false);
	    seekBar.setProgress(0);
	    updatePlayPauseButtons(false);
	    setCurrentTime("0:00");
	    setTotalTime("0:00");
	    setTrackTitle(getString(R.string.no_track));
	    stopTitleBlink();
	    // The list redraws so row indicators drop any playing state.
	    RecyclerView.Adapter adapter = playlistView.getAdapter();
	    if (adapter != null) {
		adapter.notifyDataSetChanged();
	    }
	}
    }

    /**
     * True only when the service holds a list that isSamePlaylist treats as the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
	// The service must be bound, the local list loaded, and the service list matched by
	// isSamePlaylist.
	return audioService != null
	    && playlist != null
	    && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound and the mapped cache path exists as a file.
     */
    private boolean isCachedFilePresent(String fileName) {
	return audioCacheService != null
	    && fileName != null
	    && fileName.length() > 0
	    && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Exactly one button is visible: pause only while playing this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
	boolean localIsPlaying = isPlaying && isPlayingThisPlaylist();
	if (playButton == null) {
	    playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null) {
	    if (localIsPlaying) {
		playButton.setVisibility(View.GONE);
	    } else {
		playButton.setVisibility(View.VISIBLE);
	    }
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    if (localIsPlaying) {
		pauseButton.setVisibility(View.VISIBLE);
	    } else {
		pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Looks the seek bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
	if (seekBar == null) {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	}
	if (seekBar != null) {
	    seekBar.setProgress(0);
	}
	setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTimeText) {
	if (currentTimeView == null) {
	    currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(currentTimeText);
	}
    }

    private void setTotalTime(String totalTimeText) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView) findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(totalTimeText);
	}
    }

    /**
     * Reposts itself every second while the service plays; it stops once playback stops, the
     * service is gone, or onStop has nulled the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
	@Override
	public final void run() {
	    if (audioService != null) {
		if (seekBar != null) {
		    int currentTime = audioService.getCurrentPosition();
		    if (currentTime != -1) {
			seekBar.setProgress(currentTime);
			Audio629679.this.setCurrentTime(TimeFormatter.format(currentTime));
		    } else {
			seekBar.setProgress(currentTime);
			Audio629679.this.setCurrentTime("0:00");
		    }
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(Audio629679.this.progressRunnable, 1000L);
		    }
		}
	    }
	}
    };

    /**
     * One Toast is reused, so a new message replaces the showing one instead of queueing.
     */
    private void showToast(String text) {
	if (text != null && text.length() > 0) {
	    if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if (toast != null) {
		toast.setText(text);
		toast.show();
	    }
	}
    }

    /**
     * Checks in order: storage mounted, playlist loaded, valid index, not a live stream, telephony
     * for ringtones. SetRingtoneService then gets the item, folder and type, and reports back
     * through local broadcasts.
     */
    private void setAsRingtone(int trackIndex, int setRingtoneType) {
	if (isExternalStorageMounted()) {
	    if (playlist != null) {
		AudioItem track = null;
		if (playlist.isValidIndex(trackIndex)) {
		    track = playlist.getItem(trackIndex);
		}
		if (track != null) {
		    if (track.type.isLiveStream()) {
			String name = getSetTypeLabel(setRingtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
			return;
		    }
		    if (!hasTelephony()
			    && setRingtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		    }
		    android.content.Intent intent = new Intent(this, SetRingtoneService.class);
		    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", track); 
		    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", setRingtoneType);
		    this.startService(intent);
		} else {
		    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	} else {
	    String name = getSetTypeLabel(setRingtoneType);
	    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
	}
    }

    /**
     * Any cache broadcast (status change, downloaded, deleted) redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    RecyclerView.Adapter adapter = playlistView.getAdapter();
	    if (adapter != null) {
		adapter.notifyDataSetChanged();
	    }
	}
    }

    /**
     * Runs off the main thread, reconciling each track's cache record with the files on disk and
     * the service's playback state; it returns a Boolean, and onPostExecute redraws the list when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
	Audio629679 activity;
	// brings the cache state of the playlist items in line with
	// the cached files and the current playback state

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final Object doInBackground(Object[] args) {
	    boolean updated = false;
	    Playlist currentPlaylist = activity.playlist;
	    if (currentPlaylist != null
		    && activity.audioCacheService != null) {
		boolean wifiOnly = NetworkUtils.isStorageAvailable();
		boolean autoDownload = NetworkUtils.isDownloadAllowed();
		if (activity.audioService != null) {
		    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    int n = activity.playlist.size();
		    for (int i=0; i<n; i++) {
			if (isCancelled()) {
			    break;
			}
			AudioItem audioItem = activity.playlist.getItem(i);
			if (audioItem != null) {
			    String uri = audioItem.url;
			    boolean isCurrentItem = audioItem.isSameTrack(currentItem);
			    if (activity.audioCacheService.contains(uri)) {
				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				// The downloaded flag survives only while both conditions hold. A DOWNLOADED state
				// without the flag regains the flag when the file exists, else falls back to NONE.
				if (cacheItem.downloaded) {
				    if (!(wifiOnly
					    && activity.isCachedFilePresent(cacheItem.fileName))) {
					activity.audioCacheService.setDownloaded(uri, false);
					updated = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    if (wifiOnly
					    && activity.isCachedFilePresent(cacheItem.fileName)) {
					activity.audioCacheService.setDownloaded(uri, true);
				    } else {
					// downloaded file was deleted
					activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
				    }
				    updated = true;
				}
				CacheItem.CacheState state = cacheItem.state;
				// queued item may be downloaded with autodownload
				if (autoDownload
					&& state == CacheItem.CacheState.QUEUED) {
				    if (audioItem.isCacheable()
					    && !audioItem.type.isLiveStream()) {
					activity.audioCacheService.startDownload(audioItem.url);
				    }
				} else if ((state == CacheItem.CacheState.PLAYING
					|| state == CacheItem.CacheState.STREAMING)
					&& (!isCurrentPlaylist || !isCurrentItem)) {
				    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
				    updated = true;
				}
			    }
			    // The service's current item takes STREAMING, PLAYING or PAUSED from the service
			    // state; any other state leaves it unchanged.
			    if (isCurrentPlaylist && isCurrentItem) {
				if (activity.audioService.isPlaying()) {
				    if (activity.audioService.isStreaming()) {
					activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
				    } else {
					activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
				    }
				    updated = true;
				} else if (activity.audioService.isPaused()) {
				    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
				    updated = true;
				}
			    }
			}
		    }
		} else {
		    // no audio service; only check the cached files
		    int n = activity.playlist.size();
		    // Without a playback service only the file checks run.
		    for (int i=0; i<n; i++) {
			if (isCancelled()) {
			    break;
			}
			AudioItem audioItem = activity.playlist.getItem(i);
			if (audioItem != null) {
			    String uri = audioItem.url;
			    if (activity.audioCacheService.contains(uri)) {
				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				if (cacheItem.downloaded) {
				    if (!(wifiOnly
					    && activity.isCachedFilePresent(cacheItem.fileName))) {
					activity.audioCacheService.setDownloaded(uri, false);
					updated = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    if (wifiOnly
					    && activity.isCachedFilePresent(cacheItem.fileName)) {
					activity.audioCacheService.setDownloaded(uri, true);
				    } else {
					activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
				    }
				    updated = true;
				}
			    }
			}
		    }
		}
	    } else if (activity.playlist != null) {
		AudioCacheService service = activity.audioCacheService;
	    }
	    return updated;
	}

	@Override
	protected final void onPostExecute(Object resultObj) {
	    // The cast assumes doInBackground returned a Boolean.
	    Boolean updatedPlaylist = (Boolean) resultObj;
	    if (!isCancelled()
		    && updatedPlaylist
		    && activity.playlistView != null) {
		RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }

    /**
     * Receives both ringtone results; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {

	    } else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {

	    }
	}
    }

    /**
     * Handles manager results: loaded or expanded lists replace the local list, get the saved
     * modes and are synced to the service. A failed load falls back to expanding, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		// the audioService currently has either:
		// 1: no service playlist
		// 2: a different playlist
		// 3: an equal playlist
		boolean playlistsEqual = audioService != null
		    && (audioService.getPlaylist() == null
		    || audioService.getPlaylist().isSamePlaylist(Audio629679.this.playlist));

		Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

		// The loaded list arrives through the manager's static field, not the intent.
		Playlist savedPlaylist = Audio629679_PlaylistManager.getCurrentPlaylist();
		if (savedPlaylist != null) {
		    Audio629679.this.playlist = savedPlaylist;
		    // Saved user modes override whatever modes the stored file carried.
		    Audio629679.this.playlist.repeatMode = repeatMode;
		    Audio629679.this.playlist.shuffleMode = shuffleMode;
		    syncServicePlaylist(Audio629679.this.playlist);
		    
		    refreshPlaylistView();
		
		    updateModeIcons();
		    
		    // The freshly loaded list is saved back at once.
		    savePlaylist();
		    
		    if (playlistsEqual) {
			// keep the same playlist instance active
			audioService.setPlaylist(Audio629679.this.playlist);
			audioService.startIndex = 0;
		    }

		    updateControls();
		    
		    if (audioService != null && isPlayingThisPlaylist()
			    && audioService.getState() == AudioService.PlaybackState.Paused) {
			startTitleBlink();
		    }
		}
	    } else if ("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// attempt to fetch the data again
		expandPlaylist();
	    } else if ("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		boolean playlistsEqual = audioService != null
		    && (audioService.getPlaylist() == null
		    || audioService.getPlaylist().isSamePlaylist(Audio629679.this.playlist));
		Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
		Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
		Playlist expandedPlaylist = Audio629679_PlaylistManager.getCurrentPlaylist();
		if (expandedPlaylist != null) {
		    Audio629679.this.playlist = expandedPlaylist;
		    Audio629679.this.playlist.repeatMode = repeatMode;
		    Audio629679.this.playlist.shuffleMode = shuffleMode;
		    syncServicePlaylist(Audio629679.this.playlist);
		    refreshPlaylistView();
		    updateModeIcons();
		    if (playlistsEqual) {
			// keep the same playlist instance active
			audioService.setPlaylist(Audio629679.this.playlist);
			audioService.startIndex = 0;
		    }
		}
		// The spinner stops even when no expanded list was available.
		stopRefreshAnimation();
	    } else if ("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    } else if ("com.rentafen.fayrouz.fai_rouz.Audio629679.PlaylistManager.broadcast.ERROR".equals(action)) {
		String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
		if (status != null) {
		    // An unknown status name makes valueOf throw.
		    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    switch (playlistStatus) {
			case ERROR_EXPANDING: {
			    stopRefreshAnimation();
			}
			break;
			default: {
			}
			break;
		    }
		}
	    }
	}
    }

    /**
     * Updates the player bar from service broadcasts, ignoring all of them while the service plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    
	    if (!isPlayingThisPlaylist()) {
		// only handle events while the service plays this list
		return;
	    }

	    if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
		String value = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
		intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
		// A missing or unknown state extra makes valueOf throw.
		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
		switch (playbackState) {
		    case Preparing: {
			if (audioService != null) {
			    setTrackTitle(audioService.getNowPlayingText());
			}
			// Preparing already shows the pause button and clears the time, before audio starts.
			updatePlayPauseButtons(true);
			stopTitleBlink();
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
		    }
		    break;
		    case Stopped: {
			resetSeekBar();
			updatePlayPauseButtons(false);
			stopTitleBlink();
			// Stopping blanks the title unless the no_track text is already showing.
			if (statusText != null
				&& !statusText.equals(getString(R.string.no_track))) {
			    setTrackTitle("");
			}
		    }
		    break;
		    case Playing: {
			updateControls();
			updatePlayPauseButtons(true);
			stopTitleBlink();
		    }
		    break;
		    case Paused: {
			updatePlayPauseButtons(false);
			startTitleBlink();
		    }
		    break;
		    default: {
		    }
		    break;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
		if (seekBar != null) {
		    int value = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(value);
		    Audio629679.this.setCurrentTime(TimeFormatter.format(value));
		}
	    } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String value = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
		if (value == null 
			|| value.length() == 0) {
		    value = getString(R.string.no_track);
		} else {
		    // Text arriving while stopped is blanked unless the no_track text is showing; empty
		    // text shows no_track.
		    if (audioService != null
			    && audioService.getState() == AudioService.PlaybackState.Stopped
			    && statusText != null
			    && !statusText.equals(getString(R.string.no_track))) {
			value = "";
		    }
		}
		setTrackTitle(value);
	    } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
		
	    } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
		// An error message replaces the title; a missing message leaves it unchanged.
		String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
		if (errorMessage != null) {
		    setTrackTitle(errorMessage);
		}
	    }
	}
    }
}
