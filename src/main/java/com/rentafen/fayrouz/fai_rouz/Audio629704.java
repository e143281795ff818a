/*
 * Drives an audio playlist screen: a track list with play, pause, previous and next buttons,
 * shuffle and repeat toggles, a seek bar, a track-info dialog, sharing, setting a track as a
 * ringtone or alarm, and cache download actions. In onStart it binds to AudioService for playback
 * and to AudioCacheService for downloads, and it registers local broadcast receivers for playback
 * state, cache changes, ringtone results and playlist manager events; onStop releases all of them.
 * The playlist is either built straight from array resources or, when expandable, loaded or
 * expanded by the Audio629704_PlaylistManager service, whose broadcasts then replace the shown
 * playlist and push it into AudioService. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the local playlist and the service's playlist. Track info is
 * fetched by a background task behind a progress dialog, then shown in a second dialog whose
 * fields survive recreation through the saved instance state.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's track-click
 * and context-menu listener; refreshList passes this same instance to the adapter for those roles.
 */
public class Audio629704 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio629704_activity_title); }
	
	/**
	 * Runs each time one of the two dialogs is shown. For the info dialog it copies the trackInfo
	 * fields into trackInfoView. For the progress dialog it starts the fetch for pendingItem and
	 * stores the task in currentTask, so the cancel listener and onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// trackInfoView is assigned only in onCreateDialog, and showingTrackInfo is cleared by
			// the OK and cancel handlers, so a dialog that was dismissed is not refilled.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)
					);
				}
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				TextView descriptionView = showTrackInfoField(
					R.id.description_heading,
					R.id.description_line,
					R.id.description_text,
					trackInfoDescription
				);
				// The scroll position is restored only when a description is visible, since that
				// is the only field long enough to scroll. The restore is posted so it runs after
				// the dialog has laid out its content; scrolling earlier would have no height to
				// scroll into.
				if (descriptionView != null)
				{
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem track = pendingItem;
			if (track != null)
			{
				String url = track.url;
				// A live stream whose url equals lastBadHtml skips the network fetch and goes
				// straight to showTrackInfo with empty metadata. setStreamTrackInfo then shows
				// only the item title and description.
				if (track.type.isLiveStream())
				{
					if (isNewHtml(url))
					{
						pendingItem = track;
						StreamInfoTask2 task = new StreamInfoTask2(new Audio629704TrackDownloadListener(this, track));
						currentTask = task;
						task.execute(url);
					}
					else showTrackInfo(track, ShoutcastMetadata.empty());
					// The early return keeps the asset and StreamInfoTask branches below from
					// starting a second task for the same live stream.
					return;
				}
				
				pendingItem = track;
				Audio629704TrackInfoLoadedCallback listener = new Audio629704TrackInfoLoadedCallback(this, track);
				
				if (track.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;
					try
					{
						// The asset path is the playlist folder plus the track url. For example,
						// folder "music" and url "a.mp3" open "music/a.mp3". A null or empty
						// folder opens the url as it stands.
						String dir = playlist != null ? playlist.folder : null;
						boolean useSubDir = (dir != null && (! "".equals(dir)));
						String pathstr = url;
						if (useSubDir) pathstr = dir + "/" + pathstr;
						task.execute(getAssets().openFd(pathstr));
					}
					catch (IOException e1)
					{
						// Clearing currentTask and pendingItem before the post means the progress
						// dialog's cancel listener and onSaveInstanceState no longer treat a fetch
						// as running.
						e1.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio629704ShowTrackInfoRunnable(this, track));
						}
					}
					return;
				}
				
				StreamInfoTask task = new StreamInfoTask(listener);
				currentTask = task;
				task.execute(url);
			}
			else if (handler != null)
			{
				// With no pending item there is nothing to fetch, so an error runnable is posted
				// instead of starting a task.
				handler.post(new Audio629704TrackInfoErrorRunnable(this));
			}
		}
	}
	
	// shows or hides one heading/line/text group of the track info dialog; returns the text view when shown
	private TextView showTrackInfoField(int headingId, int lineId, int textId, String value)
	{
		// Each field is a heading, a divider line and a text view; all three share one visibility,
		// so an empty value hides the whole group instead of leaving a bare heading.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		boolean hasValue = (value != null && value.length() > 0);
		int visibility = (hasValue ? View.VISIBLE : View.GONE);
		if (heading != null) heading.setVisibility(visibility);
		if (line != null) line.setVisibility(visibility);
		if (text != null)
		{
			if (hasValue) text.setText(value);
			text.setVisibility(visibility);
		}
		// Returning null for an empty value lets onPrepareDialog skip the scroll restore when
		// there is no description.
		return (hasValue ? text : null);
	}
	
	/**
	 * Builds the share text for one track. Details in parentheses join the non-empty artist, album
	 * and year with commas. For example, title "Song", artist "A" and year "1970" give "Song (A,
	 * 1970)", while album "B" alone gives "Song (B)". A track without a title falls back to its
	 * url, or to an empty string when that is empty too. The result is always passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String text = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one detail exists, so a bare title
				// gets no empty "()".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum) details += ", " + album;
						if (hasYear) details += ", " + year;
					}
					else if (! hasAlbum)
					{
						if (hasYear) details += year;
					}
					else
					{
						details += album;
						if (hasYear) details += ", " + year;
					}
					title = details + ")";
				}
				if (track.isRemote())
				{
					// title is known to be non-empty here, so remote tracks always get their url
					// after a single space, for example "Song (A) " followed by the url.
					text = (title.length() > 0 ? title + " " : title) + track.url;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String url = track.url;
				if (url != null && url.length() > 0)
				{
					text = track.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog; the progress
	 * dialog and the info dialog are separate so one can be removed while the other is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The trackInfo fields are written by setStreamTrackInfo, read by onPrepareDialog, and saved
	 * and restored across recreation so a rotated info dialog keeps its content and scroll
	 * position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched. It is saved as a parcelable, and when onCreate
	 * finds it again the stored playlist is loaded with a zero age limit.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewHtml and carried across recreation under its own key; being volatile, a
	 * write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first path that sees
	 * both the playlist and the service then starts track 0 once and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Set when the info dialog is shown and cleared by its OK and cancel handlers; it is saved so
	 * the dialog content is restored after recreation.
	 */
	boolean showingTrackInfo;
	private static boolean initialized = true;
	/**
	 * Static, so one helper serves every instance for the reachability check in isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000; // one day
	/**
	 * The MENU_ITEM constants are context-menu group ids that select the action in
	 * onContextItemSelected; the menu item id carries the track position instead. These values, 11
	 * to 19, are kept apart from the group ids 1 to 6 declared further down.
	 */
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_FILE = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET_POSITION = 18;
	private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Set by audioConnection when the binding connects and nulled in onDestroy; nearly every
	 * playback path checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Request codes for the storage permission request; onRequestPermissionsResult maps each back
	 * to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Remember which sound type and which track a permission flow is for, across the settings
	 * screen and the permission prompt; -1 means no flow is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressPending records a refresh spinner that was asked for before the options menu
	 * existed; needRefreshAction decides whether the menu keeps its refresh item at all.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Inflates the controls, wires the buttons, restores saved state, and then picks a playlist
	 * source. An expandable playlist is requested from the manager service, which answers by
	 * broadcast; a fixed playlist is built from resources at once.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio629704_activity_title);
		
		// The controls come from a ViewStub; setting NO_ID keeps the inflated root from taking a
		// new id, so findViewById of the music_controls id in onToolbarSwatchReady still resolves
		// to it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		
		ImageButton button;
		
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		
		// The layout is expected to hold the recycler; a missing view would throw here, and later
		// code calls getAdapter on it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		// Becomes true when a track-info fetch was in progress before recreation; it then forces a
		// zero age limit when reloading the playlist.
		boolean refreshing = false;
		if (icicle != null)
		{
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) refreshing = true;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");

			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			
			statusText = icicle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is offered only on a first launch; a restored instance or a notification tap
		// just shows the current state.
		autoPlayPending = ((icicle == null) && (! fromNotification));
		
		// When the manager service is already loading or expanding, its coming broadcast will
		// supply the playlist, so no new load is started. Only a fresh start recomputes the
		// refresh flags, and the spinner is started only for an expansion.
		if (Audio629704_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (icicle == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio629704_track_types, R.array.Audio629704_track_files);
			}
			if (Audio629704_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629704_track_types, R.array.Audio629704_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A pending fetch or an open info dialog passes 0 instead of the one-day limit.
				// For example, after rotating with track info open, the stored playlist is
				// requested with age 0.
				long expirationMilliSecs = (refreshing || showingTrackInfo ? 0 : PLAYLIST_EXPIRATION_MILLISECS);
				loadPlaylist(expirationMilliSecs);
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays with the saved modes and shown at once, with no manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio629704/playlist_35";
				Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Audio629704_track_files, R.array.Audio629704_track_titles, R.array.Audio629704_track_descriptions, R.array.Audio629704_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = resolveShuffleMode();
				loaded.repeatMode = resolveRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
				
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// Records the rotation at creation; -1 stays when no display is available.
			displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1); // default
	}
	
	/**
	 * Inflates the options menu. The share item is pinned to the toolbar when sharing is on and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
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
		} else menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The trailing false is passed to the base class overload, which takes the inflater as
		// well as the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo before it is used in share text.
	 */
	int appNameResId = -1;
	private int autoPlayTrack = -1;
	private int swatchColor;
	private PlaylistLoader cacheLoader;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeBlinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted through it, such as
	 * showTrackInfo's dialog swap, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Placeholder tints, replaced by applyThemeColors in onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
		
	/**
	 * Any cache status, download or delete broadcast re-renders every row, since the adapter draws
	 * cache state per track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Updates the controls from AudioService broadcasts. Every action is ignored while the service
	 * is playing a different playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
				intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state)
				{
					// Preparing already shows the pause button, so the user can stop a slow start,
					// and it resets the position display to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast arriving before the next
						// updatePlaybackState looks the view up again.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
			
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						// Clears the title after a stop unless it already shows the no_track text,
						// so that text is kept.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackState(); // to show seekbar
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// A pause leaves the position as it is and blinks the current-time label;
						// each other state calls stopTimeBlink to end the blinking.
						updatePlayPauseButtons(false);
						if (timeBlinker != null) timeBlinker.start();
						break;
				}
				
				// Rows show per-track play state, so the list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while seekBar is null, which is the case between
				// onStop and the next lookup.
				if (seekBar != null)
				{
					int millis = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(millis);
					setCurrentTime(TimeFormatter.format(millis));
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped and some title is
				// shown, the text is blanked, which matches the Stopped handler above.
				if (text == null || text.length() == 0)
				{
					text = Audio629704.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && ! statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist file if it is no older than the given
	 * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long millisecondsUntilExpiration)
	{
		Intent intent = new Intent(
			"com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.LOAD",
			null,
			this,
			Audio629704_PlaylistManager.class
		);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondsUntilExpiration);
		startService(intent);
	}
	
	/**
	 * Starts a full rebuild of the playlist in the manager service. The manager's current playlist
	 * is first set to one built with only path, modes and owner, then the resource array ids are
	 * passed so the service can expand them and save afterwards. The spinner runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio629704_PlaylistManager.class
		);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio629704/playlist_35";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio629704_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629704_track_files);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629704_track_titles);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio629704_track_descriptions
		);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629704_track_types);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", 
			PLAYLIST_FILENAME
		);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * When coming back from the stopped state, an expandable playlist is refreshed according to
	 * the manager's stored status: EXPANDED re-expands, SAVED reloads with the one-day limit, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio629704_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
	
	private String statusText;
	
	/**
	 * Writes the same keys that onCreate reads back. The scroll offset is written only while the
	 * info dialog is up; otherwise the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The local shadows the field; it adds the view null check so the scroll offset is read
		// only from an inflated dialog.
		boolean showingTrackInfo = (this.showingTrackInfo && trackInfoView != null);
		if (showingTrackInfo)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	/**
	 * Connection for AudioService; the service is reached through the binder's serviceRef, and the
	 * result is checked for null before use.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// The UI is synced right after binding, before the playlist is reconciled below, so
			// the controls reflect whatever the service is already doing.
			updatePlaybackState();
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null) timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist playlistFromService = audioService.getPlaylist();
				// A service with no playlist adopts this one without auto-playing. If it already
				// holds the same playlist, this screen adopts the service's instance so the
				// adapter and the service share one current index.
				if (playlistFromService == null || playlistFromService.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(playlistFromService))
				{
					playlist = playlistFromService;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlistFromService);
					}
				}
				// An explicit track from the intent wins over starting at track 0. Both flags are
				// cleared so autoplay happens once. refreshList holds the same logic for when the
				// playlist arrives after the service. As there, playback starts only when the
				// service is stopped, or paused on another playlist.
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed last, since resolveRepeatMode and resolveShuffleMode can
			// fall back to the service's modes once it is bound.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Connection for AudioCacheService; each connect calls selectCache and then mergeCache, in
	 * that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.mergeCache("Audio629704_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// cacheLoader is dropped along with the binding so it is not used against a
			// disconnected service.
			cacheLoader = null;
		}
	};
	
	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist; most control updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}
	
	/**
	 * Re-reads all playback controls from the service. The seek bar is looked up again on every
	 * call because onStop nulls it. When the service plays this playlist, the bar gets the
	 * duration as its max and the current position, and a one-second poll starts if playing;
	 * otherwise every control is reset to the no_track state.
	 */
	private void updatePlaybackState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is taken only when nothing meaningful is shown, so a
					// message set by a broadcast, such as an error, is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					
					int millis = audioService.getCurrentPosition();
					// -1 means the service has no position yet; it is shown as 0 and "0:00".
					if (millis != -1)
					{
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					millis = audioService.getDuration();
					if (millis != -1)
					{
						setTotalTime(TimeFormatter.format(millis));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// progressUpdater reschedules itself each second while playing, so one
						// post here starts the whole polling loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only drags by the user seek; the updater's own setProgress calls
							// report fromUser false, which keeps polling from feeding seeks back
							// to the service. The label follows the drag even when the service
							// plays another playlist.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The blinker may stop while the label is invisible, so the label is forced visible again.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each run flips the current-time label between visible and invisible; timeBlinkVisible holds
	 * the visibility the next run applies.
	 */
	private BlinkController timeBlinker = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					int visibility = (timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					currentTimeView.setVisibility(visibility);
					timeBlinkVisible = (! timeBlinkVisible);
				}
			}
		}
	);
		
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Saves the scroll position whenever the screen loses focus, and resets the flag set by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListPosition();
		retainingConfig = false;
	}
	
	/**
	 * Sets retainingConfig when the activity is handing over state for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Cancels a running info fetch so its callback does not reach a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * True for any non-null url other than lastBadHtml. For example, with lastBadHtml null every
	 * non-null url counts as new, and a null url is never new.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNew = (html != null && ! html.equals(lastBadHtml));
		return isNew;
	}
	
	/**
	 * False without a bound cache service or with an empty file name; otherwise checks that the
	 * file exists at the path the cache service reports. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean isCacheFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Handles the control buttons. Play hands this playlist to the service and starts it at the
	 * playlist's current index. Previous and next go through the service only when it plays this
	 * playlist; otherwise they just move the local cursor and redraw, without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The playlist is set on the service before the intent is sent, so the track index
				// in the intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes, and the toast text reports the new mode.
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming each step.
			switch (resolveRepeatMode())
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
		}
	}
	
	/**
	 * Handles the options menu. Repeat items apply only when a playlist exists. Shuffle items
	 * apply their mode but leave handled false, so super.onOptionsItemSelected also receives them.
	 * Refresh saves the scroll position and rebuilds the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				// The assignment inside the condition makes handled true exactly when a playlist
				// exists to take the mode.
				if (handled = (playlist != null))
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (handled = (playlist != null))
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (handled = (playlist != null))
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			}
			case R.id.refresh:
			{
				handled = true;
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				handled = true;
				// Share text prefers the service's now-playing title, ignoring the no_track text,
				// plus the url for remote tracks. Without a service track it is built from the
				// playlist's current item, and as a last resort it names the app.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (text.length() > 0) text += " ";
						text += track.url;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes before the menu
	 * is shown; modes other than ONE_TRACK and ALL_TRACKS check the repeat-off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem menuItem = submenu.findItem(
					resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on
				);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode currentMode = resolveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (currentMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null)  menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Dispatches the track context menu. The group id selects the action and the item id is the
	 * track position, as set up in onCreateTrackContextMenu; an item id of -1 is passed to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		
		if (itemId == -1) return super.onContextItemSelected(item);
		
		final int groupId = item.getGroupId();
		
		final int menuTrackIndex = itemId;
		
		Context ctx = this;
		
		switch (groupId)
		{
			case MENU_ITEM_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(menuTrackIndex);
					if (track != null)
					{
						pendingItem = track;
						showDialog(Audio629704.DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_ITEM_RINGTONE:
			{
				if (ringtoneMenuEnabled)
				{
					// Setting a sound is a chain: the write-settings grant first, then the storage
					// permission, then setAsSound. Each step stores the request code and track
					// index so the chain can resume from a callback.
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						requestStorageForRingtone(
							PERMISSION_REQUEST_SET_RINGTONE,
							menuTrackIndex
						);
					}
					else
					{
						requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, menuTrackIndex);
					}
				}
				break;
			}
			case MENU_ITEM_NOTIFICATION_SOUND:
			{
				if (notificationMenuEnabled)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						requestStorageForRingtone(
							PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
							menuTrackIndex
						);
					}
					else
					{
						requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, menuTrackIndex);
					}
				}
				break;
			}
			case MENU_ITEM_ALARM_SOUND:
			{
				if (alarmMenuEnabled)
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						requestStorageForRingtone(
							PERMISSION_REQUEST_SET_ALARM_SOUND,
							menuTrackIndex
						);
					}
					else
					{
						requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, menuTrackIndex);
					}
				}
				break;
			}
			case MENU_ITEM_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(menuTrackIndex);
						if (track != null)
						{
							String text = buildNowPlayingText(track);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
			}
			// Downloads a track and plays it when done. A PendingIntent to AudioService's play
			// action carries the track index, playlist id, manager prefix and title, and nests a
			// second PendingIntent that reloads the saved playlist. The bundle goes to the cache
			// service directly when it is bound, or through a DOWNLOAD intent otherwise.
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(menuTrackIndex);
					
					// Live streams and tracks that cannot be cached have no file to download, so
					// they are skipped without a message.
					if (track != null && track.isCacheable() && ! track.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes. Intents
						// that differ only in extras count as equal when matching PendingIntents,
						// so reusing a code would return the earlier token with the earlier track
						// index and title.
						int requestCode = RequestCodes.next();
						int operationFlags = 0;
						
						Playlist trackPlaylist = playlist;
						String trackTitle = track.title;
						
						Intent playIntent = new Intent(
							"com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
							null,
							ctx,
							AudioService.class
						);
						int playerCode = 0;
						playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", menuTrackIndex);
						playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", playerCode);
						if (trackPlaylist != null) playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", trackPlaylist.id);
						playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629704_PlaylistManager.getActionPrefix());
						if (trackTitle != null && (! trackTitle.isEmpty()))
						{
							playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", trackTitle);
						}
	
						Intent loadIntent = Audio629704_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The load intent gets its own RequestCodes.next() code for the same
						// reason as the play intent above.
						PendingIntent loadPendingIntent = PendingIntent.getService(
							this,
							RequestCodes.next(),
							loadIntent,
							operationFlags
						);
	
						playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
	
						PendingIntent pendingIntent = PendingIntent.getService(
							this,
							requestCode,
							playIntent,
							operationFlags
						);
	
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(track.url, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
									"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
								);
								downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			}
			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_FILE:
			{
				playTrack(menuTrackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, stop and reset act on the playing track only when the service holds this
			// playlist and the menu's track is its current one.
			case MENU_ITEM_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex));
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, ctx, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			// For the playing track, reset seeks the service to 0 and clears the stored progress;
			// for any other track only the stored progress is cleared. The list is redrawn only
			// when a cache service was there to clear it.
			case MENU_ITEM_RESET_POSITION:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex));
					boolean visibleStateChanged = false;
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(menuTrackIndex), 0);
							visibleStateChanged = true;
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(menuTrackIndex), 0);
						visibleStateChanged = true;
					}
					if (visibleStateChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case MENU_ITEM_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackIndex));
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, ctx, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case MENU_ITEM_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(menuTrackIndex);
					if (track != null && track.isCacheable() && ! track.type.isLiveStream())
					{
						// With no bound cache service the download is requested by intent with
						// auto-play off; otherwise the bound service starts it directly.
						if (audioCacheService == null)
						{
							Intent intent = new Intent(
								"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
							intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
							this.startService(intent);
						}
						else
						{
							audioCacheService.startDownload(track.url);
						}
					}
				}
				break;
			}
			case MENU_ITEM_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(menuTrackIndex);
					if (track != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent(
								"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
							this.startService(intent);
						}
						else
						{
							audioCacheService.deleteFromCache(track.url);
						}
					}
				}
				break;
			}
			case MENU_ITEM_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; unlike download and delete there is no
				// intent to fall back on.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(menuTrackIndex);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.url);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every recognised group ends here as handled; unknown groups have already returned
		// through the base class.
		return true;
	}
	
	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends a play intent for the
	 * index. The first play binds the service with that same intent; later plays refresh the UI at
	 * once. The cursor moves even when no adapter or service exists yet.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter == null ? null : (AudioItem) adapter.getItem(trackIndex));
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (! serviceBound)
			{
				serviceBindRequested = true;
				// serviceBindRequested is set before binding so onStart does not issue a second
				// bind while this one is pending.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackState();
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored; for example, a click on a row that has no adapter
		// position does nothing.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the per-track menu. The header and track-info entry need a readable item, the
	 * ringtone entry also needs telephony, and the download entries appear only for cacheable
	 * items. Each entry's item id is the position, which onContextItemSelected reads back as the
	 * track index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneMenuEnabled && hasTelephony())
					menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
				if (item != null && item.isCacheable()) {
					menu.add(MENU_ITEM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(MENU_ITEM_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_from_cache);
				}
			}
		}
	}
		
	/**
	 * Group ids for the context menu, matched in onContextItemSelected alongside the MENU_ITEM
	 * constants declared higher up.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;

	/**
	 * Shared by the adapter, the service and the manager; several paths replace it with the
	 * service's or the manager's instance so they all hold one object.
	 */
	private Playlist playlist;

	/**
	 * The one file name used for loading, saving and expanding, and for the manager's reload
	 * intent in download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio629704_playlist.json";
	
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}
	
	/**
	 * Maps a RingtoneManager type to its label and throws for any other type; callers pass only
	 * the three types from the permission request codes.
	 */
	private String getSoundTypeLabel(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String label = getString(id);
		return label;
	}
	
	private static boolean isExternalStorageMounted()
	{
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return isMounted;
	}
	
	/**
	 * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE, such as a
	 * device without a radio, disables the ringtone entry.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return result;
	}
	
	/**
	 * Below Android M there is no separate write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = (Settings.System.canWrite(this));
		}
		return canWrite;
	}
	
	/**
	 * Stores the pending request, then asks the user to open the system write-settings page. OK
	 * opens it for a result handled in onActivityResult; Cancel or dismissing clears the pending
	 * request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
						startActivityForResult(intent, REQUEST_CODE_REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			listener,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * After the settings page returns, the grant is checked again. With the grant and a pending
	 * request the chain continues to the storage permission; without it the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStorageForRingtone(permissionRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Continues the sound-setting chain. If storage access is already granted the sound is set at
	 * once and the pending request is cleared. Otherwise a rationale dialog or a direct permission
	 * request follows, and the answer arrives in onRequestPermissionsResult under the same request
	 * code.
	 */
	private void requestStorageForRingtone(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// permissionRequestCode is read when the button is pressed; it was
								// set at the top of this method to the same value as requestCode.
								ActivityCompat.requestPermissions(
									Audio629704.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode
								);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode
				);
			}
		}
		else
		{
			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Maps each request code to a ringtone type and sets the sound for the stored track when the
	 * first grant result is positive. An empty result array, which the platform delivers for an
	 * interrupted request, counts as denied. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int ringtoneType = 0;
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				ringtoneType = RingtoneManager.TYPE_ALARM;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, ringtoneType);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, ringtoneType);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				ringtoneType = RingtoneManager.TYPE_RINGTONE;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, ringtoneType);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and telephony for the ringtone type, with a toast for each failure. A track
	 * that passes is handed to SetRingtoneService with its folder and type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex))
				{
					track = playlist.getItem(trackIndex);
				}
				if (track != null)
				{
					Context context = this;
					if (track.type.isLiveStream())
					{
						Toast.makeText(context, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(context, SetRingtoneService.class);
						intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Binds both services and registers the receivers each time the screen becomes visible; onStop
	 * undoes each step. The null checks and binding flags keep a repeated onStart from registering
	 * or binding twice. The final updatePlaybackState syncs the controls with whatever is already
	 * known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		int playerCode = 0;
		
		// serviceBindRequested stays set until onStop, so a bind already started by playTrack is
		// not repeated here.
		if (! serviceBound && ! serviceBindRequested)
		{
			serviceBindRequested = true;
			
			Intent startIntent = new Intent(
				"com.rentafen.fayrouz.fai_rouz.audio.action.START",
				null,
				this,
				AudioService.class
			);
			startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", playerCode);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackState();
	}
	
	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is busy saving or
	 * expanding. The running cache sync is cancelled, the services are unbound and the receivers
	 * unregistered. The cached views are nulled so later calls look them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Saving is skipped while the manager is saving or expanding, so this save does not
		// overlap the manager's own work on the same file.
		if (playlistExpandable)
		{
			if (! Audio629704_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * A background of -1 means no swatch color, so the controls keep their background; the text
	 * color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED both swap in the manager's playlist
	 * with the current modes and push it into the service; LOADED also saves it and restarts the
	 * pause blink, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and ERROR
	 * stops the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean wasPlaying = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// wasPlaying is true when the service has no playlist or holds the one being
					// replaced, and it can be true only when audioService is non-null, so the
					// later service calls are guarded.
					wasPlaying = (serviceList == null || serviceList.isSamePlaylist(playlist));
				}
				// The modes are read before playlist is replaced, because resolveRepeatMode and
				// resolveShuffleMode can fall back to the current playlist's modes.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio629704_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					insertPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylist();
				
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackState();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null) timeBlinker.start();
					}
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					wasPlaying = (serviceList == null || serviceList.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio629704_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					insertPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
				
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					// PlaylistStatus.valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
		
		/**
		 * Hands a new playlist to the service while keeping its place. When the service's playlist
		 * no longer matches but is the same playlist, the service's current item is found in the
		 * new list, first by item and then by url, and made current there. At both call sites the
		 * field playlist already refers to newPlaylist.
		 */
		private void insertPlaylist(Playlist newPlaylist)
		{
			if (audioService != null && newPlaylist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null)
				{
					Playlist.sync();
					if (! serviceList.matches(playlist))
					{
						boolean isSame = serviceList.isSamePlaylist(newPlaylist);
						if (! isSame) return;
						int currentIndex = serviceList.getCurrentIndex();
						// The service's index is trusted only if it still points at the service's
						// current item; otherwise the item is searched for in the new list.
						if (
							currentIndex == -1 ||
								! AudioItem.areSame(
									serviceList.getItem(currentIndex),
									audioService.getCurrentItem()
								)
						)
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null)
							{
								currentIndex = newPlaylist.indexOf(serviceItem);
								if (currentIndex == -1)
								{
									currentIndex = newPlaylist.indexOf(serviceItem.url);
								}
							}
							else currentIndex = -1;
						}
						// An index of -1, meaning the item was not found, leaves the new
						// playlist's cursor where it was.
						if (newPlaylist.isValidIndex(currentIndex))
						{
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}
					// The player state is copied so the rows of the new playlist show the same
					// play or pause state.
					newPlaylist.playerState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}
	
	/**
	 * Polls the service each second for the position. It reschedules itself only while playing, so
	 * a pause or stop ends the loop, and a null seekBar after onStop ends it too.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int millis = audioService.getCurrentPosition();
					if (millis != -1)
					{
						seekBar.setProgress(millis);
						setCurrentTime(TimeFormatter.format(millis));
					}
					else
					{
						seekBar.setProgress(millis);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};	
	
	/**
	 * Shows the repeat mode: OFF uses the plain icon with the inactive tint, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both tinted active. In ALL_TRACKS the
	 * primary-color filter is replaced by the active tint applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode currentMode)
	{
		ImageView repeatIndicator = (ImageView) Audio629704.this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (currentMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps the icon already shown; SEQUENTIAL resets the icon
	 * and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode currentMode)
	{
		ImageView shuffleIndicator = (ImageView) Audio629704.this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (currentMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Creates the two dialogs. The info dialog inflates a fresh trackInfoView that onPrepareDialog
	 * fills in, and both its OK and cancel paths clear showingTrackInfo. Cancelling the progress
	 * dialog cancels the fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									showingTrackInfo = false;
								}
							}
						)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingDialog = new ProgressDialog(this);
				dialog = gettingDialog;
				gettingDialog.setMessage(getString(R.string.getting_track_info));
				gettingDialog.setIndeterminate(true);
				gettingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							if (currentTask != null)
							{
								currentTask.cancel(true);
								currentTask = null;
								pendingItem = null;
								// removeDialog discards the progress dialog instead of keeping it,
								// and the fetch state is cleared only when a task was actually
								// running.
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Fills the info fields for a stream. Real metadata adds the song title under the item title
	 * and a status block: online for any non-zero status, then listener counts and bitrate, one
	 * per line. Artist, album and year are always blanked, so their groups stay hidden.
	 */
	private void setStreamTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		String eol = System.getProperty("line.separator");
		// Compared by reference with the ShoutcastMetadata.empty() instance. For example, item title
		// "Radio" with stream title "Song" becomes "Radio", a blank line, then "Song".
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title);
			trackInfoShoutcast = 
				getString(
						metadata.status != 0 ? 
							R.string.metadata_status_online :
							R.string.metadata_status_offline
					) + eol + 
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol + 
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol + 
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + 
				getString(R.string.metadata_bitrate, metadata.bitrate)
			;
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Marks the fetch finished at once, then swaps the progress dialog for the info dialog on the
	 * handler. The scroll offset is reset to 0 so a new dialog opens at the top. It is
	 * package-private, so other classes in the package can call it.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setStreamTrackInfo(track, metadata);
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						
						isNewHtml(track.url);
					}
				}
			);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{ 
		
	}
	private ImageButton playButton, pauseButton;
	
	/**
	 * Exactly one of play and pause is visible; pause shows only when playback is active and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isActive = (playing && isPlayingCurrentPlaylist());
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isActive)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isActive)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * statusText is stored even when no title view exists, since it is saved across recreation and
	 * compared against the no_track text elsewhere.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * If the options menu is not created yet, the spinner is recorded as pending and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		boolean pending = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			pending = false;
		}
		startProgressPending = pending;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}
	
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}
	
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Applies a repeat mode to the service, the playlist and the indicator, then stores it so
	 * resolveRepeatMode returns it later. commit writes synchronously. A null or empty text skips
	 * the toast, which the options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}
	
	/**
	 * Applies a shuffle mode to both the local playlist and the service's playlist. The service's
	 * list is reshuffled only when its order differs from the local one; when both share an order,
	 * for example the same instance already shuffled above, it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService == null ?  null : audioService.getPlaylist());
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = (playlist == null || (! servicePlaylist.hasSameOrder(playlist)));
				if (shuffle) servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}
	
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	
	/**
	 * The stored preference wins. getSavedRepeatMode returns OFF as its default, so the playlist
	 * and service fallbacks are reached only when no preferences object is available.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * The shared audio preferences file, separate from the per-activity preferences that hold the
	 * list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences preferences = getSharedPreferences(
				"com.rentafen.fayrouz.fai_rouz.AudioActivity",
			Context.MODE_PRIVATE
		);
		return preferences;
	}
	/**
	 * RepeatMode.valueOf throws if the stored string is not a mode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String value = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String value = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		
		return mode;
	}
	
	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
	 * was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0); // 0 = top of list
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	/**
	 * Besides the scroll row, stores the playlist's player state and current index in the
	 * per-activity preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is completely visible, which is stored as the top of the list.
			if (visibleIndex == RecyclerView.NO_POSITION) visibleIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, visibleIndex);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * One Toast instance is reused, so repeated toggles replace the shown text instead of queuing
	 * a toast per tap.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	private Toast toast = null;
	
	/**
	 * The same listener serves both buttons, and callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Reconciles cache entries with the playlist off the UI thread. Downloaded flags are checked
	 * against files on disk, queued downloads start when allowed, stale playing or streaming
	 * states are reset to STOPPED, and the current track's state is taken from the service. owner
	 * must be set before execute, and onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio629704 owner;

		@Override
		protected Boolean doInBackground(Object... items)
		{
			boolean playlistChanged = false;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean cacheEnabled = NetworkUtils.isStorageAvailable();
				boolean queueEnabled = NetworkUtils.isDownloadAllowed();
				
				if (owner.audioService != null)
				{
					boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// Tracks of other playlists are compared against an empty item, so no row of
					// this playlist counts as the active one.
					AudioItem current = (isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String key = item.url;
						boolean isActive = item.isSameTrack(current);
						if (owner.audioCacheService.contains(key))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(key);
							// A downloaded entry whose file is gone, or whose storage is
							// unavailable, loses its downloaded flag.
							if (cacheItem.downloaded)
							{
								boolean currentVerified = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
								if (! currentVerified)
								{
									owner.audioCacheService.setDownloaded(key, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean completeVerified = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
								if (completeVerified)
								{
									owner.audioCacheService.setDownloaded(key, true);
								}
								else
								{
									owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && ! item.type.isLiveStream())
								{
									owner.audioCacheService.startDownload(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isCurrent || ! isActive))
							{
								owner.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
								playlistChanged = true;
							}
						}
						// The active track mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. A track that is neither playing nor paused
						// keeps its stored state.
						if (isCurrent && isActive)
						{
							CacheItem.CacheState state;
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (! owner.audioService.isPaused())
								{
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setState(key, state);
							playlistChanged = true;
						}
					}
				}
				else
				{
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;
						String key = item.url;
						if (owner.audioCacheService.contains(key))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(key);
							if (cacheItem.downloaded)
							{
								boolean currentVerified = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
								if (! currentVerified)
								{
									owner.audioCacheService.setDownloaded(key, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean completeVerified = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
								if (completeVerified)
								{
									owner.audioCacheService.setDownloaded(key, true);
								}
								else
								{
									owner.audioCacheService.setState(key, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return playlistChanged;
		}

		@Override
		protected void onCancelled()
		{
			
		}
		
		@Override
		protected void onPostExecute(Boolean playlistChanged)
		{
			// Redraws only for a finished, uncancelled run that changed something, and only while
			// the recycler exists.
			if (! isCancelled() && playlistChanged && owner.recyclerView != null)
			{
				RecyclerView.Adapter a = owner.recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The manager service reads the playlist through its static current-playlist slot, so the slot
	 * is set before the save intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.rentafen.fayrouz.fai_rouz.Audio629704.PlaylistManager.action.SAVE",
				null,
				this,
				Audio629704_PlaylistManager.class
		);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio629704_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * scroll position. It then runs the same one-time auto-play as audioConnection, for when the
	 * playlist arrives after the service. Playback starts only when the service is stopped, or
	 * paused on another playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this, 
					this,
					this,
					playlist, 
					R.layout.audio_list_row_audio629704
			));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent))
				{
					playTrack(0);
				}
			}
			else return;
			autoPlayPending = false;
		}
	}
	
	/**
	 * A color of -1 means derive the active color from the toolbar theme's primary color; if no
	 * toolbar theme resolves, activeColor keeps its previous value. The inactive color is derived
	 * from the active one through the same theme, and the controls are then tinted, with the
	 * shuffle and repeat indicators starting out inactive.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
		}
		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}
	
}
