/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * plays them through a bound AudioService while a bound AudioCacheService downloads tracks for
 * offline use. onCreate either builds the playlist straight from resource arrays or, when the
 * track list is expandable, asks Audio629681_PlaylistManager to load or expand it; those results
 * come back as local broadcasts to the inner receivers. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters them again. The activity's playlist and
 * the service's playlist are compared with isSamePlaylist, and playback broadcasts change the
 * controls only while the service holds this playlist. Track context menus lead to ringtone,
 * share, track info and cache actions, and the ringtone actions go through a chain of settings and
 * storage permission checks.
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
import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistExpander;
import com.rentafen.fayrouz.fai_rouz.Playlist.RepeatMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as the click listener for the player buttons and as the track click
 * and context menu listener of PlaylistAdapter. Because of this, the adapter's callbacks arrive in
 * onTrackClick and onCreateTrackContextMenu below.
 */
public class Audio629681 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled=true;
	//
	// Helper class that determines which parent activity can be launched
	//
	private static AndromoActivity.ActivityHelper activityHelper=new AndromoActivity.ActivityHelper();
	
	//
	// Save theme color
	//
	int appNameResId=-1;

	//
	// Save toolbar color
	//
	private int toolbarColor;
	
	//
	// Track title
	//
	private String statusText;

	//
	// Service for playing music tracks
	//
	private AudioService audioService;

	//
	// Service for pre-caching audio
	//
	private AudioCacheService audioCacheService;
	
	//
	// Background service connections
	//
	private boolean serviceBound;
	/**
	 * Set to true just before bindService in onStart and in playTrackAt. It stops onStart from
	 * binding a second time while the first bind has not connected yet. It is cleared only in
	 * onStop, together with serviceBound.
	 */
	private boolean serviceBinding;
	/**
	 * Set by cacheConnection once the cache service is connected. onStart binds the cache service
	 * only while this is false.
	 */
	private boolean cacheBound;

	/**
	 * A receiver field is null exactly when that receiver is not registered. onStart creates and
	 * registers each one, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	//
	// LocalBroadcastManager for communication with background services
	//
	private LocalBroadcastManager localBroadcastManager;

	//
	// Cache helper used while binding to audio cache service
	//
	private PlaylistLoader pendingHelper;

	//
	// Cache synch task work in progress
	//
	private CacheSyncTask pendingTask;
	
	//
	// The playlist being played
	//
	private Playlist playlist;
	
	//
	// User interface
	//
	private TextView titleView;
	/**
	 * These widgets are looked up lazily on first use. The blink runnable and resetBlink read
	 * currentTimeView, so blinking has no effect until setCurrentTimeText has found the view.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	//
	// Track info dialog
	//
	private View trackInfoView;

	//
	// True if a track info dialog is active
	//
	boolean showingTrackInfo;
	
	//
	// Title, artist, etc. for the current track
	//
	String trackInfoTitle;
	/**
	 * The track info strings fill the sections of the info dialog. They are written to the
	 * instance bundle, so a dialog rebuilt after recreation shows the same text.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's text. onSaveInstanceState captures it, onPrepareDialog
	 * applies it with a posted scrollTo, and showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;

	//
	// Currently playing track information when getting information
	//
	AudioItem pendingInfoItem;

	//
	// Task that is getting current metadata
	//
	TrackInfoTask infoTask;

	//
	// The last known HTML information which could not be parsed
	//
	volatile String lastBadHtml;
	
	//
	// True if playlist refresh action needs to appear
	//
	private boolean needRefreshAction;

	//
	// True if progress should be shown when the menu is ready
	//
	private boolean progressWhenReady;
	
	//
	// Menu item for refresh animation
	//
	private MenuItem refreshMenuItem;
	
	//
	// Playlist which might need to be expanded automatically
	//
	private boolean playlistExpandable;

	//
	// Track of a pending ringtone/sound request
	//
	private int pendingTrackIndex=-1;
	
	//
	// True if activity should automatically start to play when activity is ready
	//
	private boolean autoPlayOnStart;

	//
	// Track that should be played automatically when the activity is ready
	//
	private int autoPlayTrack=-1;
	
	//
	// Used by onRetainCustomNonConfigurationInstance()
	//
	private boolean retainingInstance;

	//
	// Dialog identifiers
	//
	private static final int DIALOG_TRACK_INFO=2;
	/**
	 * Id of the progress dialog shown while metadata is being fetched. Preparing this dialog is
	 * what starts the fetch; DIALOG_TRACK_INFO is a different dialog that shows the results.
	 */
	private static final int MENU_TRACK_INFO=3;
	
	//
	// IDs for context menu
	//
	private static final int CONTEXT_MENU_RINGTONE				= 1;
	/**
	 * Each of these values is used as the group id of a context menu item, and the item id carries
	 * the track position. onContextItemSelected switches on the group and reads the track from the
	 * item id.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND	= 2;
	private static final int CONTEXT_MENU_ALARM_SOUND			= 3;
	private static final int CONTEXT_MENU_SHARE					= 4;
	private static final int CONTEXT_MENU_TRACK_INFO			= 6;

	//
	// IDs for service selection context menu
	//
	private static final int CONTEXT_MENU_START_AUDIO_SERVICE	= 11;
	/**
	 * Of these groups, onCreateTrackContextMenu adds only download, cancel download and delete
	 * from cache. onContextItemSelected also has a case for each of the others.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AUDIO		= 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD		= 13;
	private static final int CONTEXT_MENU_SELECT_TRACK			= 14;
	private static final int CONTEXT_MENU_PLAY_TRACK			= 15;
	private static final int CONTEXT_MENU_PAUSE_OR_RESUME		= 16;
	private static final int CONTEXT_MENU_STOP_TRACK			= 17;
	private static final int CONTEXT_MENU_RESTART_TRACK			= 18;
	private static final int CONTEXT_MENU_DELETE_CACHE			= 19;

	//
	// Requested permissions
	//
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE				= 1;
	/**
	 * Each storage request code also stands for the sound type it will set, and both
	 * applyWithPermission and onRequestPermissionsResult turn it into a RingtoneManager type.
	 * REQUEST_WRITE_SETTINGS goes to startActivityForResult instead, so its value differs from the
	 * three above.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND		= 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND				= 3;
	private static final int REQUEST_WRITE_SETTINGS									= 50;

	//
	// Pending permission request info, if any
	//
	private int pendingRequestCode=-1;

	//
	// Colors for items
	//
	private int activeColor=-536870913;
	/**
	 * Both colors start at the same constant. applyThemeColors replaces them from the toolbar
	 * theme in onCreate and again when the toolbar swatch arrives.
	 */
	private int inactiveColor=-536870913;

	//
	// State of player
	//
	private PlayerType playerType=PlayerType.STREAM;

	//
	// Controls what context menu options will appear
	//
	private boolean showRingtoneMenu		= true;
	/**
	 * Each flag is checked twice: when the context menu is built, and again when a selected item
	 * is handled.
	 */
	private boolean showNotificationMenu	= true;
	private boolean showAlarmMenu			= true;
	private boolean showShareMenu			= true;
	private boolean showShareAction			= true;
	
	//
	// For blinking the current time display
	//
	private boolean blinkVisible=false;
	
	/**
	 * A single Toast reused by showToast, so a new message replaces the shown text instead of
	 * waiting behind earlier toasts.
	 */
	private Toast toast=null;
	
	/**
	 * The Handler is created while the activity is constructed, so it posts to that thread's
	 * looper. Dialog changes and error toasts are posted through it.
	 */
	private final Handler handler=new Handler();

	//
	// Display rotation
	//
	private int lastRotation=-1;

	//
	// Custom recycler and layout managers
	//
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row in saveListState and to scroll back to it in
	 * restoreListScroll.
	 */
	protected LinearLayoutManager layoutManager;

	// This runnable updates the playback progress
	private Runnable progressUpdater=new Runnable()
	{
		// Copies the service's position into the seek bar and the time label. While the service
		// reports playing, it posts itself again one second later, so the loop ends by itself
		// after a pause or stop. updateSeekBar starts it again.
		@Override
		public void run() {
			// After onStop has set seekBar to null, a post that is still pending does nothing when
			// it runs.
			if(audioService!=null) {
				if(seekBar!=null) {
					int progress = audioService.getCurrentPosition();
					// A position of -1 means the service has no position. The label then shows
					// 0:00 instead of a formatted time.
					if(progress!=-1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	//
	// Service connection for a playlist
	//
	private ServiceConnection playlistConnection=new ServiceConnection() {
		// Runs when the bind from onStart or playTrackAt connects. It updates the controls, then
		// makes the activity and the service agree on one playlist, then carries out any pending
		// auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder=(ServiceBinder)service;
			// serviceRef.get() can give null, and the steps below check audioService for null
			// before using it.
			audioService=(AudioService)binder.serviceRef.get();
			serviceBound=true;
			// Done first so the seek bar, title and buttons match the service's state as soon as
			// it is known.
			updateSeekBar();
			// A service that connects while paused on this playlist starts the blinking time
			// display right away, the same as a Paused broadcast would.
			if(audioService!=null && isCurrentPlaylistPlaying()) {
				if(audioService.getState()==PlaybackState.Paused) {
					if(blinkTimer!=null) {
						blinkTimer.start();
					}
				}
			}
			// playlist is still null while the playlist manager is loading. In that case nothing
			// is exchanged and the pending auto-play flags stay set.
			if(playlist!=null && audioService!=null) {
				final Playlist audioServicePlaylist=audioService.getPlaylist();
				// When the service already has a non-empty playlist and it is this same playlist,
				// the activity takes over the service's instance so the list shows its current
				// track. When the service has no playlist or an empty one, the activity's playlist
				// is handed to it.
				if(
					audioServicePlaylist!=null &&
					audioServicePlaylist.size()!=0
				) {
					//
					// Only load the playlist into the current Activity if it's
					// a duplicate of the current one
					//
					if(playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist=audioServicePlaylist;
						// This pair of calls is repeated each time the activity hands the service
						// a playlist or changes playback for it, as in playTrackAt and the context
						// menu handlers.
						audioService.startIndex=0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
						if(adapter!=null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
					audioService.setAutoPlay(false);
				}
				// The pending auto-play runs here when the service connects after the playlist was
				// built. Both flags are cleared, so it happens once. As in refreshAdapter, it starts
				// only when the service is stopped, or paused on another playlist.
				boolean playlistMatches=playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on this same playlist gives false, so the user's
				// paused track is not replaced. A service paused on another playlist gives true.
				boolean startAllowed=audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
				if(autoPlayTrack>=0) {
					if(startAllowed) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack=-1;
					autoPlayOnStart=false;
				}
				else if(autoPlayOnStart) {
					if(startAllowed) {
						playTrackAt(0);
					}
					autoPlayOnStart=false;
				}
			}
			// The indicators are refreshed even when playlist is null. The modes come from the
			// stored preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound=false;
		}
	};

	//
	// Service connection for pre-caching audio
	//
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder=(ServiceBinder)service;
			// The service is obtained through the binder's serviceRef. The file names are
			// set immediately after binding, before any other call on it.
			audioCacheService=(AudioCacheService)binder.serviceRef.get();
			cacheBound=true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio629681_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache helper saved during binding is dropped along with the connection.
			cacheBound=false;
			pendingHelper=null;
		}
	};

	//
	// This runnable blinks the current time while paused
	//
	private BlinkController blinkTimer=new BlinkController(new Runnable() {
		// Each tick flips the time label between visible and invisible, so two ticks make one
		// blink. How often it ticks is set by BlinkController. resetBlink stops the ticks and
		// makes the label visible again.
		@Override
		public void run() {
			if(currentTimeView!=null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		}
	});

	/**
	 * Inflates the player controls, wires the buttons and the list, restores saved dialog and flag
	 * state, and reads the auto-play extras. It then builds or requests the playlist and applies
	 * the theme colors. The services are not bound yet at this point; onStart binds them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		
		//
		// Set the started activity title
		//
        setToolbarTitle(R.string.Audio629681_activity_title);

		//
		// Initialize user interface components
		//
		ViewStub playerStub=(ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated before the button lookups below, because those buttons are found in
		// the inflated controls layout.
		if(playerStub!=null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			playerStub.setInflatedId(View.NO_ID);
			View view=playerStub.inflate();
			if(view==null) {
				playerStub.setVisibility(View.GONE);
			}
		}
        if(playButton==null){
        	playButton=(ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null) {
        	playButton.setOnClickListener(this);
        }
        if(pauseButton==null){
        	pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton=(ImageButton)findViewById(R.id.prev);
        if(prevButton!=null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton=(ImageButton)findViewById(R.id.next);
        if(nextButton!=null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator!=null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator!=null) {
        	repeatIndicator.setOnClickListener(this);
        }
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes do not cause a
        // relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		//
		// Create the theme color
		//
		if(appNameResId==-1) {
			appNameResId=AppInfo.getAppNameResId(this);
		}

		//
		// Restore state
		//
		boolean gettingInfo=false;
		// gettingInfo becomes true when the bundle holds a pending info item, meaning a metadata
		// request was in progress when the activity was destroyed.
		if(savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingInfoItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem!=null) {
				gettingInfo=true;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if(statusText!=null) {
				// Shows the last title at once, before the service connects and sends fresh text.
				setTitleText(statusText);
			}
			progressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//
		// Check intent information
		//
		boolean fromNotification=false;
		Intent intent=getIntent();
		if(intent!=null) {
			// -1, the default, means no track was requested. A value of 0 or more is played once
			// the playlist and the service are both ready.
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			fromNotification=intent.getBooleanExtra("fromNotification",false);
		}
	
		//
		// Play automatically on a fresh start
		//
		autoPlayOnStart=(savedInstanceState==null && !fromNotification);

		//
		// Set up playlist
		//
		if(!Audio629681_PlaylistManager.isLoadingOrExpanding(this)) {
			//
			// Check for an expandable playlist first; load if found
			//
			playlistExpandable=Playlist.isExpandable(
				this,
				R.array.Audio629681_track_types,
				R.array.Audio629681_track_files
			);
			if(playlistExpandable) {
				//
				// If the playlist was expandable, force the need for the refresh action
				//
				needRefreshAction=true;
				//
				// Make a loading request which will occur automatically
				//
				loadPlaylistIfStale((showingTrackInfo || gettingInfo) ? 0 : (24 * 60 * 60 * 1000));
			}
			else {
				//
				// Build the playlist
				//
				PlaylistExpander playlistExpander=new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same path on the default playlist it builds.
				playlistExpander.path="Audio629681/playlist_13";
				//
				// Add tracks
				//
				PlaylistExpander tracksExpander=playlistExpander.withResources(
					this,
					R.array.Audio629681_track_files,
					R.array.Audio629681_track_titles,
					R.array.Audio629681_track_descriptions,
					R.array.Audio629681_track_types
				);
				// The expander takes the stored shuffle and repeat modes, so the built playlist
				// starts in the user's chosen modes.
				tracksExpander.loadMode=Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode=getShuffleMode();
				tracksExpander.repeatMode=getRepeatMode();
				tracksExpander.ownerClassName=getClass().getName();
				playlist=tracksExpander.build();
				//
				// Update the adapter
				//
				refreshAdapter();
			}
		}
		else {
			//
			// Check for an expandable playlist if there's no saved state
			//
			if(savedInstanceState==null) {
				// Only on a fresh start; after recreation, both flags were already restored from
				// the bundle above.
				playlistExpandable=Playlist.isExpandable(
					this,
					R.array.Audio629681_track_types,
					R.array.Audio629681_track_files
				);
				//
				// If the playlist is expandable, force the need for the refresh action
				//
				needRefreshAction=playlistExpandable;
			}
			// If the menu does not exist yet, startRefreshAnimation sets progressWhenReady, and
			// onCreateOptionsMenu starts the animation later.
			if(Audio629681_PlaylistManager.isExpanding(this)) {
				//
				// Start the progress animation
				//
				startRefreshAnimation();
			}
		}
		
		//
		// Adjust volume controls
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//
		// Load advertisement
		//
        LinearLayout contentAdLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this,contentAdLayout);
		
		//
		// Remember the current display orientation
		//
        final Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null) {
			lastRotation=display.getRotation();
		}

		//
		// Apply the colors of the toolbar theme
		//
		applyThemeColors(-1);
	}

	/**
	 * Reads the player type preference, binds the audio service and the cache service, and
	 * registers the four local receivers. Each step is guarded so that a start without a stop in
	 * between does not repeat it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		//
		// Reset the user's preferred player type
		//
		playerType=PodcastPreferences.getPlayerType(this);

		//
		// Bind to playlist service if necessary
		//
		if(!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding=true;
			final Intent serviceIntent=new Intent(
				"com.rentafen.fayrouz.fai_rouz.audio.action.START",
				null,
				this,
				AudioService.class
			);
			serviceIntent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
				0
			);
			bindService(serviceIntent,playlistConnection,Context.BIND_AUTO_CREATE);
		}

		//
		// Set up broadcast receivers
		//
		if(audioServiceReceiver==null) {
			final IntentFilter filter=new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if(audioServiceReceiver!=null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
			}
		}
		if(setRingtoneReceiver==null) {
			final IntentFilter filter=new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,filter);
			}
		}
		if(playlistManagerReceiver==null) {
			final IntentFilter filter=new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
			}
		}
		// Rebound on every start, because onStop unbinds it.
		if(!cacheBound) {
			bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
		}
		if(cacheReceiver==null) {
			IntentFilter cacheFilter=new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver=new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver,cacheFilter);
		}
		// If the service is not connected yet, this shows the idle controls; playlistConnection
		// refreshes them again once it connects.
		updateSeekBar();
	}

	/**
	 * Undoes what onStart set up: saves an expandable playlist, cancels the cache sync task,
	 * unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		//
		// Save playlist if it was expandable and it's changed
		//
		if(playlistExpandable && !Audio629681_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving is skipped while the manager is saving or expanding, so a save already in
			// progress is not overlapped.
			savePlaylist();
		}

		//
		// Cancel any background task still running
		//
		if(pendingTask!=null) {
			// cancel(true) may interrupt the background thread, and doInBackground also stops its
			// loops once isCancelled() is true.
			pendingTask.cancel(true);
			pendingTask=null;
		}

		//
		// Unbind from running services
		//
		if(serviceBound) {
			// serviceBinding is cleared only here, and only when the connection had completed.
			unbindService(playlistConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		
		//
		// Unregister broadcast receivers
		//
		if(audioServiceReceiver!=null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(setRingtoneReceiver!=null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if(playlistManagerReceiver!=null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}
		if(cacheReceiver!=null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver=null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound=false;
		}

		//
		// Reset user interface references
		//
		titleView=null;
		seekBar=null;
		
		//
		// Stop animation
		//
		stopRefreshAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		//
		// Remember position in list
		//
		saveListState();

		// Set to true again in onRetainCustomNonConfigurationInstance, which runs when the
		// activity is recreated for a configuration change.
		retainingInstance=false;
	}
	
	/**
	 * Runs only when the activity comes back after onStop. For an expandable list it reads the
	 * manager's saved status to decide whether to expand again or reload.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			//
			// If the playlist is expandable, check for a change in state
			//
			AdManager.refresh();
			final PlaylistStatus playlistStatus=Audio629681_PlaylistManager.readStatus(this);
			if(playlistStatus==PlaylistStatus.EXPANDED) {
				//
				// Expand the playlist again if its state needs it
				//
				expandPlaylist();
			}
			else if(playlistStatus==PlaylistStatus.SAVED) {
				//
				// An update may need to occur in the background
				//
				loadPlaylistIfStale(24 * 60 * 60 * 1000);
			}
		}
	}
	
	/**
	 * Cancels the metadata task started from onPrepareDialog and drops the item and the service
	 * reference. On a configuration change, the bundle from onSaveInstanceState still holds the
	 * item, so onCreate can see that a request was in progress.
	 */
	@Override
	public void onDestroy() {
		if(infoTask!=null) {
			infoTask.cancel(true);
			infoTask=null;
		}
		pendingInfoItem=null;
		audioService=null;
		
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//
		// Save track information
		//
		if(pendingInfoItem!=null) {
			// Written only when a request is in progress, because onCreate treats the presence of
			// this key as a request that was in flight.
			outState.putParcelable("GettingTrackInfo",pendingInfoItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll offset is written only while the dialog is showing and its view exists.
		// Otherwise onCreate reads the default of 0.
		if(showingTrackInfo && trackInfoView!=null) {
			final View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				trackInfoScrollY=scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);

		//
		// Save states of various flags
		//
		outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

		//
		// Save state of track title
		//
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag records that the instance is being retained across a configuration change.
		retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the options menu from its resource, then either forces the share item into the action
	 * bar or removes it. It also keeps the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);

		//
		// Adjust the share item
		//
        if(showShareAction) {
            MenuItem shareAction=menu.findItem(R.id.share);
            if(shareAction!=null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareAction!=null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
		
		//
		// Adjust the reload item
		//
		if(needRefreshAction) {
			// Saved so that startRefreshAnimation and stopRefreshAnimation can swap the item's
			// action view later.
			refreshMenuItem=menu.findItem(R.id.refresh);
			// An animation requested before the menu existed is started here.
			if(progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,false);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629681_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * ok marks items handled here; any item that leaves ok false is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//
		// Handle item selection
		//
		boolean ok=false;
		switch(item.getItemId()) {
			//
			// Options menu items
			//
			case R.id.stop:
				// Stopping goes through a started-service intent that carries the service's stop
				// action, not through a direct call on the service.
				if(audioService!=null) {
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				ok=true;
				break;
			// The share text is built from, in order: the service's now-playing text plus the URL
			// for a remote track, then the activity's selected track, then the app name.
			case R.id.share:
				String message="";
				if(audioService!=null && audioService.hasTrack()) {
					final String title=audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if(title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
						message=getString(R.string.listening_to,title);
					}
					AudioItem nowPlaying=audioService.getCurrentItem();
					if(nowPlaying!=null && nowPlaying.isRemote()) {
						if(message.length()>0) {
							message+=" ";
						}
						message+=nowPlaying.url;
					}
				}
				else if(playlist!=null && playlist.getCurrentIndex()!=-1) {
					message=buildTrackLabel(playlist.getCurrentItem());
				}
				if(message.length()==0) {
					message=getString(R.string.listening_to,AppInfo.getAppName(this,appNameResId));
				}
				final Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,message);
				startActivity(shareIntent);
				ok=true;
				break;
			// These two cases leave ok false, so the item also goes to the superclass after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				break;
			case R.id.refresh:
				// Saving the row first lets refreshAdapter scroll back to it once the expanded
				// list arrives.
				saveListState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ok=true;
				break;
			case R.id.repeat_mode_off:
				// The repeat items take effect only when a playlist exists; otherwise the item
				// falls through to the superclass.
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					ok=true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					ok=true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					ok=true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				ok=true;
				break;
		}
		return ok || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
	 * is about to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//
		// Check various menu item states
		//
		MenuItem shuffleMode=menu.findItem(R.id.shuffle_mode);
		if(shuffleMode!=null) {
			SubMenu shuffleModeMenu=shuffleMode.getSubMenu();
			if(shuffleModeMenu!=null) {
				shuffleMode=shuffleModeMenu.findItem(
					getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if(shuffleMode!=null) {
					shuffleMode.setChecked(true);
				}
			}
		}
		MenuItem repeatMode=menu.findItem(R.id.repeat_mode);
		if(repeatMode!=null) {
			SubMenu repeatModeMenu=repeatMode.getSubMenu();
			if(repeatModeMenu!=null) {
				int rm=R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ONE_TRACK:
						rm=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						rm=R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				repeatMode=repeatModeMenu.findItem(rm);
				if(repeatMode!=null) {
					repeatMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	//
	// Sets the current player title
	//
	private void setTitleText(String title) {
		statusText=title;
		if(titleView==null) {
			titleView=(TextView)findViewById(R.id.track_title);
		}
		if(titleView!=null) {
			titleView.setText(title);
		}
	}

	/**
	 * Negative indexes are ignored; any other index goes to playTrackAt.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if(trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item gets the track position as its item id and the action as its group id. Track
	 * info appears only when the item can be read, ringtone only on devices with a phone radio,
	 * and the cache actions only for cacheable items.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu,int position) {
		//
		// Create a context menu for choosing a ringtone, etc.
		//
		if(playlist!=null && playlist.isValidIndex(position)) {
			final AudioItem item=playlist.getItem(position);
			if(item!=null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO,position,0,R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(showRingtoneMenu && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE,position,0,R.string.audio_context_menu_ringtone);
			}
			if(showNotificationMenu) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,position,0,R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmMenu) {
				menu.add(CONTEXT_MENU_ALARM_SOUND,position,0,R.string.audio_context_menu_alarm_sound);
			}
			if(showShareMenu) {
				menu.add(CONTEXT_MENU_SHARE,position,0,R.string.audio_context_menu_share);
			}
			if(item!=null && item.isCacheable()) {
				menu.add(CONTEXT_MENU_DOWNLOAD_AUDIO,position,0,R.string.audio_context_menu_download);
				menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,position,0,R.string.audio_context_menu_cancel_download);
				menu.add(CONTEXT_MENU_DELETE_CACHE,position,0,R.string.audio_context_menu_delete_from_cache);
			}
		}
	}
	
	/**
	 * The track comes from the item id and the action from the group id. Every handled group
	 * returns true, even when its checks stop it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//
		// Handle context menu item selection
		//
		int trackIndex=item.getItemId();
		if(trackIndex!=-1) {
			switch(item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if(showRingtoneMenu) {
						// The ringtone actions first need permission to write system settings, and
						// then storage permission. When the settings check fails, the request is
						// saved and continues in onActivityResult once the user returns from the
						// settings screen.
						if(canWriteSettings()) {
							applyWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,trackIndex);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if(showNotificationMenu) {
						if(canWriteSettings()) {
							applyWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND,trackIndex);
						}
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if(showAlarmMenu) {
						if(canWriteSettings()) {
							applyWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND,trackIndex);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if(showShareMenu) {
						Intent shareIntent=null;
						if(playlist!=null) {
							final AudioItem selectedItem=playlist.getItem(trackIndex);
							if(selectedItem!=null) {
								String message=buildTrackLabel(selectedItem);
								if(message.length()==0) {
									message=getString(R.string.listening_to,AppInfo.getAppName(this,appNameResId));
								}
								shareIntent=new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,message);
							}
							else {
								Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}
						if(shareIntent!=null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO:
					if(playlist!=null) {
						final AudioItem trackInfoItem=playlist.getItem(trackIndex);
						if(trackInfoItem!=null) {
							// The item is set before showDialog so that onPrepareDialog for the
							// progress dialog finds it and starts the fetch.
							pendingInfoItem=trackInfoItem;
							showDialog(MENU_TRACK_INFO);
						}
					}
					break;
				// Builds a play intent for the track and wraps it in a PendingIntent. The cache
				// service is asked to fire it once the download finishes, so playback starts from
				// the cached file.
				case CONTEXT_MENU_START_AUDIO_SERVICE:
					if(playlist!=null) {
						final AudioItem downloadItem=playlist.getItem(trackIndex);
						if(
							downloadItem!=null &&
							downloadItem.isCacheable() &&
							!downloadItem.type.isLiveStream()
						) {
							// Two ids are taken from RequestCodes.next(): this one and the one for
							// the load intent below. PendingIntents with equal intents and equal
							// request codes resolve to the same token, so distinct codes keep each
							// request separate.
							final int downloadId=
								RequestCodes.next()
							;
							//
							// Create the intent but don't send it
							//
							final String title=downloadItem.title;
							final Intent playIntent=new Intent(
								"com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
								null,
								this,
								AudioService.class
							);
							playIntent.putExtra(
								"com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
								trackIndex
							);
							playIntent.putExtra(
								"com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
								0
							);
							if(playlist!=null) {
								playIntent.putExtra(
									"com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID",
									playlist.id
								);
							}
							playIntent.putExtra(
								"com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
								Audio629681_PlaylistManager.getActionPrefix()
							);
							if(title!=null && !title.isEmpty()) {
								playIntent.putExtra(
									"com.rentafen.fayrouz.fai_rouz.extra.TITLE",
									title
								);
							}
							// A playlist manager load intent goes inside the play intent as a
							// PendingIntent, to be fired by whichever side handles the play
							// request.
							final Intent downloadRequest=Audio629681_PlaylistManager.createLoadIntent(
								this,
								"Audio629681_playlist.json"
							);
							playIntent.putExtra(
								"com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									this,
									RequestCodes.next(),
									downloadRequest,
									0
								)
							);
							//
							// Create a PendingIntent for the request
							//
							final PendingIntent pendingIntent=PendingIntent.getService(
								this,
								downloadId,
								playIntent,
								0
							);
							if(pendingIntent!=null) {
								//
								// Request the intent to start after caching is complete
								//
								if(audioCacheService!=null) {
									audioCacheService.download(
										downloadItem.url,
										false,
										true,
										pendingIntent
									);
								}
								else {
									//
									// Build an intent to start the cache service
									//
									final Intent cacheIntent=new Intent(
										"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									cacheIntent.putExtra(
										"com.rentafen.fayrouz.fai_rouz.extra.FROM_URI",
										downloadItem.url
									);
									cacheIntent.putExtra(
										"com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY",
										true
									);
									cacheIntent.putExtra(
										"com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT",
										pendingIntent
									);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				// A plain download with no autoplay; live streams and items that cannot be cached
				// are skipped.
				case CONTEXT_MENU_DOWNLOAD_AUDIO:
					if(playlist!=null) {
						final AudioItem downloadItem=playlist.getItem(trackIndex);
						if(downloadItem!=null) {
							if(
								downloadItem.isCacheable() &&
								!downloadItem.type.isLiveStream()
							) {
								Intent cacheIntent=null;
								if(audioCacheService==null) {
									cacheIntent=new Intent(
										"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									cacheIntent.putExtra(
										"com.rentafen.fayrouz.fai_rouz.extra.FROM_URI",
										downloadItem.url
									);
									cacheIntent.putExtra(
										"com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY",
										false
									);
									startService(cacheIntent);
								}
								else {
									audioCacheService.startDownload(
										downloadItem.url
									);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling works only through a bound cache service; unlike download and
					// delete, there is no intent fallback when the service is not bound.
					if(playlist!=null && audioCacheService!=null) {
						final AudioItem downloadItem=playlist.getItem(trackIndex);
						if(downloadItem!=null) {
							audioCacheService.cancelDownload(downloadItem.url);
						}
					}
					break;
				case CONTEXT_MENU_SELECT_TRACK:
				case CONTEXT_MENU_PLAY_TRACK:
					playTrackAt(trackIndex);
		            getEventName();
		            getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE_OR_RESUME:
					if(audioService!=null && playlist!=null) {
						// Pause, stop and restart act only when the service holds this same
						// playlist and playlist.isCurrentIndex(trackIndex) holds. Otherwise the click
						// does nothing.
						final boolean playlistMatches=
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)
						;
						if(playlistMatches) {
							audioService.startIndex=0;
							audioService.setAutoPlay(false);
							startService(
								new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
								)
							);
						}
					}
					break;
				case CONTEXT_MENU_STOP_TRACK:
					if(audioService!=null && playlist!=null) {
						final boolean playlistMatches=
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)
						;
						if(playlistMatches) {
							audioService.startIndex=0;
							audioService.setAutoPlay(false);
							startService(
								new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
								)
							);
						}
					}
					break;
				case CONTEXT_MENU_RESTART_TRACK:
					if(audioService!=null && playlist!=null) {
						boolean updateAdapter=false;
						final boolean playlistMatches=
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)
						;
						if(playlistMatches) {
							audioService.startIndex=0;
							audioService.setAutoPlay(false);
							// For the track now loaded in the service, playback is moved to 0 and
							// its saved cache progress is reset. For any other track only the
							// cache progress is reset. Either change redraws the list.
							audioService.seekTo(0);
							if(audioCacheService!=null) {
								audioCacheService.setProgress(
									playlist.getUrl(trackIndex),
									0
								);
							}
							updateAdapter=true;
						}
						else if(audioCacheService!=null) {
							audioCacheService.setProgress(
								playlist.getUrl(trackIndex),
								0
							);
							updateAdapter=true;
						}
						if(updateAdapter) {
							final RecyclerView.Adapter adapter=
								recyclerView.getAdapter()
							;
							if(adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletion uses the bound service if there is one; otherwise it starts the service
				// with a DELETE intent for the track's URL.
				case CONTEXT_MENU_DELETE_CACHE:
					if(playlist!=null) {
						final AudioItem deleteItem=playlist.getItem(trackIndex);
						if(deleteItem!=null) {
							if(audioCacheService==null) {
								final Intent cacheIntent=new Intent(
									"com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								cacheIntent.putExtra(
									"com.rentafen.fayrouz.fai_rouz.extra.FROM_URI",
									deleteItem.url
								);
								startService(cacheIntent);
							}
							else {
								audioCacheService.deleteFromCache(deleteItem.url);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout=(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this,contentAdLayout);
	}
	
	/**
	 * Handles the player buttons. Play, pause and stop go to the service as started-service
	 * intents. Previous and next go to the service only when it holds this playlist; otherwise
	 * they just move the list's selection.
	 */
	@Override
	public void onClick(View view) {
		//
		// Handle button clicks
		//
		if(view!=null) {
			int id=view.getId();
			if(id==R.id.play) {
				if(audioService!=null) {
					// Hands over the playlist on each play so the service plays the list shown
					// here, then asks it to play the current index. If there is no playlist, index
					// 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.startIndex=0;
					Intent playIntent=new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					int trackIndex=playlist!=null?playlist.getCurrentIndex():0;
					playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",trackIndex);
					playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",0);
					startService(playIntent); 
		            getEventName();
		            getActivityTitleForAnalytics();
				}
			}
			else if(id==R.id.pause) {
				if(audioService!=null) {
					startService(
						new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
			}
			else if(id==R.id.stop) {
				if(audioService!=null) {
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
			}
			else if(id==R.id.prev) {
				if(isCurrentPlaylistPlaying()) {
					startService(
						new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				else if(playlist!=null) {
					// The service is not playing this list, so only the highlighted row moves; the
					// next play click starts from it.
					playlist.previous();
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					startService(
						new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				else if(playlist!=null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			}
			else if(id==R.id.indicator_shuffle) {
				// A click flips between sequential and shuffle and shows a toast with the new
				// state.
				if(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id==R.id.indicator_repeat) {
				// Each click moves the repeat mode one step in the cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				switch(getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Creates the two managed dialogs. DIALOG_TRACK_INFO keeps its inflated view in trackInfoView
	 * so onPrepareDialog and onSaveInstanceState can reach it. MENU_TRACK_INFO is an indeterminate
	 * progress dialog shown while the metadata task runs.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog=null;
        switch(id) {
			case DIALOG_TRACK_INFO:
				{
					trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
					dialog=
						new AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// Closing the dialog with OK or by cancelling clears the
										// flag, so the dialog is not saved as showing and is not
										// restored after recreation.
										showingTrackInfo=false;
									}
								}
							)
							.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo=false;
									}
								}
							)
							.create();
				}
				break;
			case MENU_TRACK_INFO:
				{
					ProgressDialog progressDialog=new ProgressDialog(this);
					dialog=progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								// Cancelling stops the task and removes the dialog. The next
								// showDialog then builds a new dialog, and its preparation starts
								// a new fetch.
								if(infoTask!=null) {
									infoTask.cancel(true);
									infoTask=null;
									pendingInfoItem=null;
									removeDialog(MENU_TRACK_INFO);
								}
							}
						}
					);
				}
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
        }
        return dialog;
    }
	
	/**
	 * For DIALOG_TRACK_INFO it fills each section and hides the heading, divider and text of any
	 * field that is empty. For MENU_TRACK_INFO it starts the metadata task that fits the pending
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id,dialog);
		if(id==DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView!=null) {
				TextView text=(TextView)trackInfoView.findViewById(R.id.title_text);
				if(text!=null) {
					text.setText(
						(trackInfoTitle!=null && trackInfoTitle.length()>0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)
						)
					);
				}
				View heading=trackInfoView.findViewById(R.id.artist_heading);
				View line=trackInfoView.findViewById(R.id.artist_line);
				text=(TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
					if(heading!=null) heading.setVisibility(View.VISIBLE);
					if(line!=null) line.setVisibility(View.VISIBLE);
					if(text!=null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading!=null) heading.setVisibility(View.GONE);
					if(line!=null) line.setVisibility(View.GONE);
					if(text!=null) text.setVisibility(View.GONE);
				}
				heading=trackInfoView.findViewById(R.id.album_heading);
				line=trackInfoView.findViewById(R.id.album_line);
				text=(TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
					if(heading!=null) heading.setVisibility(View.VISIBLE);
					if(line!=null) line.setVisibility(View.VISIBLE);
					if(text!=null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading!=null) heading.setVisibility(View.GONE);
					if(line!=null) line.setVisibility(View.GONE);
					if(text!=null) text.setVisibility(View.GONE);
				}
				heading=trackInfoView.findViewById(R.id.year_heading);
				line=trackInfoView.findViewById(R.id.year_line);
				text=(TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear!=null && trackInfoYear.length()>0) {
					if(heading!=null) heading.setVisibility(View.VISIBLE);
					if(line!=null) line.setVisibility(View.VISIBLE);
					if(text!=null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading!=null) heading.setVisibility(View.GONE);
					if(line!=null) line.setVisibility(View.GONE);
					if(text!=null) text.setVisibility(View.GONE);
				}
				heading=trackInfoView.findViewById(R.id.shoutcast_heading);
				line=trackInfoView.findViewById(R.id.shoutcast_line);
				text=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
					if(heading!=null) heading.setVisibility(View.VISIBLE);
					if(line!=null) line.setVisibility(View.VISIBLE);
					if(text!=null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading!=null) heading.setVisibility(View.GONE);
					if(line!=null) line.setVisibility(View.GONE);
					if(text!=null) text.setVisibility(View.GONE);
				}
				heading=trackInfoView.findViewById(R.id.description_heading);
				line=trackInfoView.findViewById(R.id.description_line);
				text=(TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
					if(heading!=null) heading.setVisibility(View.VISIBLE);
					if(line!=null) line.setVisibility(View.VISIBLE);
					if(text!=null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView=
							(ScrollView)trackInfoView.findViewById(R.id.scrollview)
						;
						if(scrollView!=null) {
							// The scroll is posted so it runs after the dialog's layout; scrolling
							// before layout would have no content height to move through.
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else {
					if(heading!=null) heading.setVisibility(View.GONE);
					if(line!=null) line.setVisibility(View.GONE);
					if(text!=null) text.setVisibility(View.GONE);
				}
			}
		}
		else if(id==MENU_TRACK_INFO) {
			final AudioItem infoItem=pendingInfoItem;
			if(infoItem!=null) {
				// For a live stream, the URL is compared with lastBadHtml. If it is the same, the
				// stream's details are shown at once from what is already known, without starting
				// a new fetch.
				if(infoItem.type.isLiveStream()) {
					//
					// Only get metadata if it's a different URL
					//
					final String html=infoItem.url;
					if(isNewHtml(html)) {
						pendingInfoItem=infoItem;
						final Audio629681TrackDownloadListener progressUpdater=
							new Audio629681TrackDownloadListener(this,infoItem)
						;
						StreamInfoTask2 task=new StreamInfoTask2(progressUpdater);
						infoTask=task;
						task.execute(html);
					}
					else {
						//
						// Show what's known
						//
						showTrackInfo(infoItem,ShoutcastMetadata.empty());
					}
				}
				else {
					pendingInfoItem=infoItem;
					final Audio629681TrackInfoLoadedCallback progressUpdater=
						new Audio629681TrackInfoLoadedCallback(this,infoItem)
					;
					// An asset's file name is opened inside the playlist folder when one is set.
					// For example, folder "tracks" and url "a.mp3" open "tracks/a.mp3".
					if(infoItem.isAsset()) {
						AssetInfoTask task=new AssetInfoTask(progressUpdater);
						infoTask=task;
						try {
							String filename=infoItem.url;
							//
							// Prepend the playlist folder if it exists
							//
							String folder=playlist!=null ? playlist.folder : null;
							if(folder!=null && !"".equals(folder)) {
								filename=folder+"/"+filename;
							}
							AssetFileDescriptor afd=getAssets().openFd(filename);
							task.execute(afd);
						}
						catch(IOException e) {
							e.printStackTrace();
							infoTask=null;
							pendingInfoItem=null;
							if(handler!=null) {
								handler.post(new Audio629681ShowTrackInfoRunnable(this,infoItem));
							}
						}
					}
					else {
						// Any other item is read by a task that takes its URL.
						StreamInfoTask task=new StreamInfoTask(progressUpdater);
						infoTask=task;
						task.execute(infoItem.url);
					}
				}
			}
			else if(handler!=null) {
				// No item to describe: the progress dialog is removed on a later message, after
				// this prepare call has returned, with a toast.
				handler.post(new Audio629681TrackInfoErrorRunnable(this));
			}
		}
	}

	//
	// Fills the track info fields from the item and its stream metadata
	//
	private void prepareTrackInfo(AudioItem item,ShoutcastMetadata metadata) {
		// Fills the dialog fields from the item and, when real metadata came back, from the
		// stream. The empty metadata is recognised by identity with ShoutcastMetadata.empty().
		// Artist, album and year are always set to empty strings, so those sections are hidden.
		String shoutcast;
		if(metadata!=null && metadata!=ShoutcastMetadata.empty()) {
			final String separator=System.getProperty("line.separator");
			// The stream's song title goes after a blank line. For example, item "Radio" and song
			// "Tune" give "Radio", a blank line, then "Tune".
			trackInfoTitle=metadata.getSongTitle().length()>0 ?
				item.title+separator+separator+metadata.getSongTitle() :
				item.title;
			// Five lines: online or offline status (any non-zero status counts as online), current
			// and unique listeners, peak listeners, max listeners and bitrate.
			shoutcast=new StringBuilder()
				.append(getString(metadata.status!=0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners,metadata.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate,
					metadata.bitrate)).toString();
		}
		else {
			trackInfoTitle=item.title;
			shoutcast="";
		}
		trackInfoShoutcast=shoutcast;
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=item.description;
	}

	//
	// Replaces the progress dialog with the track info dialog
	//
	void showTrackInfo(final AudioItem item,final ShoutcastMetadata metadata) {
		// The task references are cleared at once. The dialog swap is posted to the handler so it
		// runs on the main thread after the caller has returned. The progress dialog is removed
		// before the info dialog is shown.
		infoTask=null;
		pendingInfoItem=null;
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(MENU_TRACK_INFO);
					prepareTrackInfo(item,metadata);
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	//
	// Returns true if the URL differs from the last one that could not be parsed
	//
	private boolean isNewHtml(String html) {
		// Null gives false. For example, a lastBadHtml of null and any non-null URL give true.
		return html!=null && !html.equals(lastBadHtml);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		// The result of the system settings screen opened by requestWriteSettingsPermission. When
		// the user granted write access and a request is waiting, the flow moves on to the storage
		// check; otherwise the request is dropped.
		if(requestCode==REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode!=-1 && pendingTrackIndex!=-1) {
					applyWithPermission(pendingRequestCode,pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode=-1;
				pendingTrackIndex=-1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		// Each request code is turned back into its sound type. An empty result array, as when the
		// request is interrupted, counts as denied.
		switch(requestCode){
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if(
					grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED
				) {
					setAsRingtoneOrSound(pendingTrackIndex,RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if(
					grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED
				) {
					setAsRingtoneOrSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if(
					grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED
				) {
					setAsRingtoneOrSound(pendingTrackIndex,RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults
				);
				break;
		}
		// The pending request is cleared after every result, whether it was granted or denied,
		// including codes handled by the superclass.
		pendingRequestCode=-1;
		pendingTrackIndex=-1;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor,int textColor) {
		//
		// Apply colors to toolbar
		//
		if(swatchColor!=-1) {
			toolbarColor=swatchColor;
			LinearLayout musicControls=(LinearLayout)findViewById(R.id.music_controls);
			if(musicControls!=null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		return activityHelper.isReachable(this,"material");
	}

	//
	// Returns true if the app may modify the system settings
	//
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing settings, so the result is true.
		boolean permitted=true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted=Settings.System.canWrite(this);
		}
		return permitted;
	}
	
	//
	// Apply the item's process with permissions if needed
	//
	private void applyWithPermission(int requestCode,int trackIndex) {
		//
		// Save the request parameters in case of permission requests
		//
		pendingRequestCode=requestCode;
		// The request is stored before any dialog opens, because the answer arrives later in a
		// callback. The rationale dialog and onRequestPermissionsResult both read these fields.
		pendingTrackIndex=trackIndex;
		// When storage permission is missing, a rationale dialog comes first if the system asks
		// for one. Its OK button requests the permission with pendingRequestCode, and Cancel or
		// dismissal clears the request.
		if(
			ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			) != PackageManager.PERMISSION_GRANTED
		) {
			//
			// Check for showing rationale
			//
			if(ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			)){
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode=-1;
									pendingTrackIndex=-1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio629681.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode
									);
									break;
								default:
									pendingRequestCode=-1;
									pendingTrackIndex=-1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode=-1;
							pendingTrackIndex=-1;
						}
					}
				);
			}
			else{
				ActivityCompat.requestPermissions(
					this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					requestCode
				);
			}
		}
		else {
			// Permission is already held, so the sound is set at once and the pending request is
			// cleared.
			switch(requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtoneOrSound(trackIndex,RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setAsRingtoneOrSound(trackIndex,RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			//
			// Clear the pending request
			//
			pendingRequestCode=-1;
			pendingTrackIndex=-1;
		}
	}
	//
	// Requests permission to modify the system audio settings
	//
	private void requestWriteSettingsPermission(int requestCode,int trackIndex) {
		//
		// Save the request parameters in case of permission requests
		//
		pendingRequestCode=requestCode;
		pendingTrackIndex=trackIndex;
		// Only the OK button opens the settings screen. Its result comes back to onActivityResult
		// under REQUEST_WRITE_SETTINGS.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode=-1;
							pendingTrackIndex=-1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app
								// rather than the general list.
								intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
								startActivityForResult(intent,REQUEST_WRITE_SETTINGS);
							}
							break;
						default:
							pendingRequestCode=-1;
							pendingTrackIndex=-1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode=-1;
					pendingTrackIndex=-1;
				}
			}
		);
	}

	//
	// Displays a YES/NO user dialog
	//
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	) {
		// The same listener serves both buttons and tells them apart by the which argument.
		// Cancelling by back press or by touching outside goes to cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,listener)
			.setNegativeButton(android.R.string.cancel,listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
		;
	}
	
	//
	// Sets the "current time" and "total time" text widgets
	//
	private void setCurrentTimeText(String text) {
		if(currentTimeView==null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView!=null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text) {
		if(totalTimeView==null) {
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView!=null) {
			totalTimeView.setText(text);
		}
	}
	
	//
	// Updates the seek bar and time displays with the playback progress
	//
	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop sets it to null. If the
		// service is missing or holds another playlist, the controls are reset to the idle state
		// and the list is redrawn.
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null) {
			if(audioService==null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetBlink();
				final RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				// The seek bar's maximum is the track duration, so its progress values are
				// positions in the same units that seekTo takes.
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					//
					// If setTitleText hasn't been called yet, set it here!
					//
					if(titleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int progress=audioService.getCurrentPosition();
					if(progress!=-1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					progress=audioService.getDuration();
					setTotalTimeText(
						progress!=-1 ?
							TimeFormatter.format(progress) :
							"0:00"
					);
					if(audioService.isPlaying()) {
						// Restarts the once-a-second progress loop for a track that is playing.
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser
						) {
							// Only user drags are handled, and they seek only while the service
							// holds this playlist. The time label follows the thumb either way.
							if(fromUser && audioService!=null) {
								if(isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	//
	// Resets the blink animation on the progress display
	//
	private void resetBlink() {
		// Stopping happens only once the time view has been found; before that, blinking has had
		// nothing to change.
		if(blinkTimer!=null && currentTimeView!=null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	//
	// Swap the Play and Pause buttons
	//
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when the track is playing and the service holds this
		// playlist. For example, while the service plays a different list, the play button stays
		// visible.
		boolean showPlaying=isPlaying && isCurrentPlaylistPlaying();
		if(playButton==null){
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null) {
			if(showPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null){
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			if(showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	//
	// Applies the active and inactive colors to the player controls
	//
	private void applyThemeColors(int newColor) {
		// With -1 the active color comes from the toolbar theme's primary color when the theme
		// attribute resolves; otherwise activeColor keeps its previous value. The inactive color
		// is derived from the active one through the same theme.
		if(newColor==-1) {
			final int toolbarTheme=
				ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme)
			;
			if(toolbarTheme!=0) {
				activeColor=ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemeStyle(
						this,
						toolbarTheme
					)
				);
			}
		}
		else {
			activeColor=newColor;
		}
		inactiveColor=activeColor;
		final int toolbarTheme=
			ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme)
		;
		if(toolbarTheme!=0) {
			inactiveColor=
				ThemeUtils.getInactiveColor(
					ThemeUtils.getThemeStyle(
						this,
						toolbarTheme
					),
					activeColor
				)
			;
		}
		// The transport buttons and time labels get the active color and the shuffle and repeat
		// indicators the inactive one. updateShuffleIndicator and updateRepeatIndicator change the
		// indicators later to match the current mode.
		final ImageView playButton=(ImageView)findViewById(R.id.play);
		if(playButton!=null) {
			playButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton=(ImageView)findViewById(R.id.pause);
		if(pauseButton!=null) {
			pauseButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView=(TextView)findViewById(R.id.track_title);
		if(titleView!=null) {
			titleView.setTextColor(activeColor);
		}
		final TextView currentTimeView=(TextView)findViewById(R.id.time_current);
		if(currentTimeView!=null) {
			currentTimeView.setTextColor(activeColor);
		}
		final ImageView prevButton=(ImageView)findViewById(R.id.prev);
		if(prevButton!=null) {
			prevButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton=(ImageView)findViewById(R.id.next);
		if(nextButton!=null) {
			nextButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator=(ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator!=null) {
			shuffleIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator=(ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator!=null) {
			repeatIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView=(TextView)findViewById(R.id.time_total);
		if(totalTimeView!=null) {
			totalTimeView.setTextColor(activeColor);
		}
	}
	
	//
	// Reloads the playlist from its data file if it's older than the specified limit
	//
	private void loadPlaylistIfStale(long maxAgeMs) {
		// Only the file name and the maximum age go to the manager. It answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
		final Intent intent=new Intent(
			"com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.action.LOAD",
			null,
			this,
			Audio629681_PlaylistManager.class
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
			"Audio629681_playlist.json"
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMs
		);
		startService(intent);
	}

	//
	// Hands a newly loaded playlist to the audio service, keeping its current track selected
	//
	private void syncServicePlaylist(Playlist currentPlaylist) {
		// Nothing happens until the service is bound. A service with no playlist simply receives
		// the new one.
		if(audioService!=null && currentPlaylist!=null) {
			final Playlist audioServicePlaylist=audioService.getPlaylist();
			if(audioServicePlaylist!=null) {
				Playlist.sync();
				// When the service plays some other playlist, the method returns without handing
				// this one over, so that playback is left alone.
				if(!audioServicePlaylist.matches((Object)playlist)) {
					if(!audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the item there is the item
					// the service reports as current. Otherwise the current item is looked up in
					// the new list, first as an item and then by URL. If both lookups give -1, the
					// new list's selection is left as it was.
					int trackIndex=audioServicePlaylist.getCurrentIndex();
					if(
						trackIndex==-1 ||
						!AudioItem.areSame(
							audioServicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()
						)
					) {
						final AudioItem oldItem=audioService.getCurrentItem();
						if(oldItem!=null) {
							trackIndex=currentPlaylist.indexOf(oldItem);
							if(trackIndex==-1) {
								trackIndex=currentPlaylist.indexOf(oldItem.url);
							}
						}
						else {
							trackIndex=-1;
						}
					}
					if(currentPlaylist.isValidIndex(trackIndex)) {
						//
						// If the old track still exists in the new playlist, select it
						//
						currentPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				currentPlaylist.playerState=audioService.getState();
			}
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex=0;
		}
	}

	//
	// Broadcast receiver for callbacks from background playlist service
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's load, expand, save and error broadcasts.
		 */
		@Override
		public void onReceive (Context context, Intent intent){
			final String action = intent.getAction();
			if("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so it compares the service with
				// the list the activity had before the load.
				boolean serviceConnected=
					audioService != null &&
					(
						audioService.getPlaylist()==null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
					)
				;
				// The stored modes are applied to the loaded list so they override whatever modes
				// the saved file held.
				final RepeatMode repeatMode=getRepeatMode();
				final ShuffleMode shuffleMode=getShuffleMode();
				//
				// Get the loaded playlist
				//
				final Playlist playlistCopy=Audio629681_PlaylistManager.getCurrentPlaylist();
				if(playlistCopy!=null) {
					playlist=playlistCopy;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once, so the saved file carries the
					// activity's modes.
					savePlaylist();
					if(serviceConnected) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A service that is paused on this list starts the time blinking, the same as
					// in playlistConnection.
					if(audioService!=null && isCurrentPlaylistPlaying()) {
						if(audioService.getState()==PlaybackState.Paused) {
							if(blinkTimer!=null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// Playlist save file does not exist
				//
				expandPlaylist();
			}
			else if("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except no save; the expand request itself asks the manager
				// to save afterwards.
				boolean serviceConnected=
					audioService != null &&
					(
						audioService.getPlaylist()==null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
					)
				;
				final RepeatMode repeatMode=getRepeatMode();
				final ShuffleMode shuffleMode=getShuffleMode();
				//
				// Get the expanded playlist
				//
				final Playlist playlistCopy=Audio629681_PlaylistManager.getCurrentPlaylist();
				if(playlistCopy!=null) {
					playlist=playlistCopy;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(serviceConnected) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//
				// Saving is finished
				//
			}
			else if("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.broadcast.ERROR".equals(action)) {
				//
				// An error occurred in the playlist manager
				//
				final String statusString=intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
				if(statusString!=null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status=PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	//
	// Broadcast receiver for callbacks from audio cache service
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent){
			// Any cache status change, download or delete only redraws the list; each row reads
			// its own cache state when it is bound.
			RecyclerView.Adapter adapter=recyclerView.getAdapter();
			if(adapter!=null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	//
	// Broadcast receiver for callback from audio service
	//
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context,Intent intent){
			final String action=intent.getAction();
			// Broadcasts about a playlist other than this one are ignored, so they do not change
			// these controls.
			if(!isCurrentPlaylistPlaying()) {
				return;
			}
			if("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
				String stateString=intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
				intent.getIntExtra(
					"com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
					0
				);
				// valueOf throws NullPointerException when the state extra is missing and
				// IllegalArgumentException when it is not a PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if(audioService!=null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if(seekBar!=null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if(seekBar==null) {
							seekBar=(SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar!=null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// A stopped player blanks the title, but leaves the no_track placeholder
						// in place.
						if(
							statusText!=null &&
							!statusText.equals(getString(R.string.no_track))
						) {
							setTitleText("");
						}
						break;
					case Playing:
						// updateSeekBar sets the duration and restarts the progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						// The paused time starts blinking until a Preparing, Playing or Stopped
						// state calls resetBlink.
						updatePlayPauseButtons(false);
						if(blinkTimer!=null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra gives position 0.
					final int currentPosition=intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION",0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text=intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. New text that arrives while the
				// player is stopped blanks the title, unless the title already holds the
				// placeholder.
				if(text==null || text.length()==0) {
					text=getString(R.string.no_track);
				}
				else if(audioService!=null && audioService.getState()==PlaybackState.Stopped) {
					if(
						statusText!=null &&
						!statusText.equals(getString(R.string.no_track))
					) {
						text="";
					}
				}
				setTitleText(text);
			}
			else if("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
				//
				// Nothing to do when the track changes
				//
			}
			else if("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
				final String errorMessage=
					intent.getStringExtra(
						"com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE"
					)
				;
				if(errorMessage!=null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	//
	// Broadcast receiver for callback from background ringtone service
	//
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//
	// Sets an audio item as an Android ringtone, notification sound or alarm sound
	//
	private void setAsRingtoneOrSound(int trackIndex,int ringtoneType) {
		// Checks run in order: storage is mounted, a playlist exists, the index is valid, the
		// track is not a live stream, and a ringtone needs a phone radio. Only when all pass is
		// the work handed to SetRingtoneService, along with the item, the playlist folder and the
		// sound type.
		if(isExternalStorageMounted()) {
			if(playlist!=null) {
				final AudioItem selectedItem=(
					playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null
				);
				if(selectedItem!=null) {
					//
					// Check preconditions before handing off to the ringtone service
					//
					if(selectedItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)
							),
							Toast.LENGTH_LONG
						).show();
					}
					else if(!hasTelephony() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
					}
					else {
						//
						// Start the set ringtone background process
						//
						Intent intent=new Intent(
							this,
							SetRingtoneService.class
						);
						intent.putExtra(
							"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM",
							selectedItem
						);
						intent.putExtra(
							"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder
						);
						intent.putExtra(
							"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType
						);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)
				),
				Toast.LENGTH_LONG
			).show();
		}
	}
	//
	// Determines if the current device has telephony hardware
	//
	private boolean hasTelephony() {
		// With no TelephonyManager the device is assumed to have a phone radio. PHONE_TYPE_NONE
		// means there is none, as on many tablets.
		boolean hasTelephony=true;
		TelephonyManager telephonyManager=
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)
		;
		if(telephonyManager!=null) {
			hasTelephony=telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}
	
	//
	// Returns a string that indicates what the ringtone type value is
	//
	private String getTypeLabel(int ringtoneType) {
		String typeString;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString=getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString=getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString=getString(R.string.alarm_sound);
				break;
			default:
				// The three RingtoneManager types above are the only ones the ringtone flow
				// passes; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeString;
	}

	//
	// Returns true if external storage is mounted
	//
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	//
	// Starts playing a specified audio item using the background audio service
	//
	private void playTrackAt(final int trackIndex){
		// Selects the track in the list, then asks the service to play it. If there is no adapter
		// item or the service is not bound, only the selection changes.
		AudioItem nowPlaying=null;
		if(playlist!=null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		if(adapter!=null) {
			nowPlaying=(AudioItem)adapter.getItem(trackIndex);
		}
		if(nowPlaying!=null && audioService!=null) {
			//
			// Always set playlist so the Activity and AudioService instances
			// stay in sync
			//
			audioService.setPlaylist(playlist);
			audioService.startIndex=0;
			audioService.setAutoPlay(false);

			Intent serviceIntent=new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			serviceIntent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
				trackIndex
			);
			startService(serviceIntent);
			// Clearing the title view makes the next setTitleText look it up again.
			titleView=null;
			// If the service is not bound, the play intent is also used to bind, and
			// playlistConnection refreshes the controls once it connects.
			if(!serviceBound) {
				serviceBinding=true;
				bindService(
					serviceIntent,
					playlistConnection,
					Context.BIND_AUTO_CREATE
				);
			}
			else {
				//
				// AudioService is already running
				//
				updateSeekBar();
			}
		}
	}
	//
	// Constructs a label for a single track
	//
	private String buildTrackLabel(AudioItem audioItem) {
		// Formats the title with the artist, album and year in parentheses, leaving out empty
		// parts. For example, title "Song", artist "A" and album "B" give "Song (A, B)". A remote
		// track also gets its URL after a space. With no title the URL alone is used, and the text
		// is then placed into the listening_to string.
		String message="";
		if(audioItem!=null) {
			if(audioItem.title!=null && audioItem.title.length() > 0) {
				final String title=audioItem.title;
				final String artist=audioItem.artist;
				final String album=audioItem.album;
				final String year=audioItem.year;
				final boolean hasArtist=(artist!=null && artist.length() > 0);
				final boolean hasAlbum=(album!=null && album.length() > 0);
				final boolean hasYear=(year!=null && year.length() > 0);
				message=title;
				if(hasArtist || hasAlbum || hasYear) {
					message+=" (";
					if(hasArtist) {
						message+=artist;
						if(hasAlbum) {
							message+=", "+album;
						}
						if(hasYear) {
							message+=", "+year;
						}
					}
					else if(hasAlbum) {
						message+=album;
						if(hasYear) {
							message+=", "+year;
						}
					}
					else if(hasYear) {
						message+=year;
					}
					message+=")";
				}
				if(audioItem.isRemote()) {
					if(message.length() > 0) {
						message+=" ";
					}
					message+=audioItem.url;
				}
			}
			else if(audioItem.url!=null && audioItem.url.length() > 0) {
				message=audioItem.url;
			}
		}
		return getString(R.string.listening_to,message);
	}
	//
	// Returns the analytics event name
	//
	private static String getEventName() {
		// Gives "audio_event": the lower-cased prefix followed by "_event".
		final String prefix="Audio";
		return prefix.toLowerCase() + "_event";
	}

	//
	// Asks the playlist manager to expand the playlist
	//
	private void expandPlaylist() {
		// The default playlist built here is handed to the manager as its current playlist, as the
		// starting point for the expansion. The intent carries the four resource array ids and the
		// file name. The manager answers with PLAYLIST_EXPANDED or ERROR.
		final Intent intent=new Intent(
			"com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio629681_PlaylistManager.class
		);
		//
		// Build the default playlist first
		//
		PlaylistExpander playlistExpander=new Playlist.PlaylistExpander(this);
		playlistExpander.path="Audio629681/playlist_13";
		playlistExpander.loadMode=Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode=getShuffleMode();
		playlistExpander.repeatMode=getRepeatMode();
		playlistExpander.ownerClassName=getClass().getName();
		//
		// Update the manager
		//
		Audio629681_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		//
		// Start the expand process
		//
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio629681_track_files
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio629681_track_titles
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio629681_track_descriptions
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio629681_track_types
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
			"Audio629681_playlist.json"
		);
		// The manager is asked to save the result itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshAnimation();
	}

	//
	// Starts an animation in the action bar icon
	//
	private void startRefreshAnimation() {
		// The action view is swapped for a spinning ProgressBar. If the menu is not built yet, the
		// request is kept in progressWhenReady until onCreateOptionsMenu runs.
		if(refreshMenuItem!=null) {
			MenuItemCompat.setActionView(refreshMenuItem,new ProgressBar(this));
			progressWhenReady=false;
		}
		else {
			progressWhenReady=true;
		}
	}
	//
	// Stops the animation in the action bar icon
	//
	private void stopRefreshAnimation() {
		if(refreshMenuItem!=null) {
			// A null action view puts the refresh icon back.
			MenuItemCompat.setActionView(refreshMenuItem,null);
		}
		progressWhenReady=false;
	}

	//
	// Updates the recycler list
	//
	private void refreshAdapter() {
		// The adapter is created once; later calls give it the new playlist. The activity is
		// passed three times because it implements both listener interfaces.
		if(recyclerView==null) {
			return;
		}
		//
		// Get the recyclerView adapter, or create a new one
		//
		if(recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					com.rentafen.fayrouz.fai_rouz.R.layout.audio_list_row_audio629681
				)
			);
		}
		else {
			final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}
		//
		// Restore the saved list position
		//
		restoreListScroll();
		//
		// Play automatically if needed
		//
		if(playlist!=null && audioService!=null) {
			// A requested track takes priority over start-at-top and is cleared after one attempt.
			// For example, with autoPlayTrack 2 and a stopped service, track 2 plays and both
			// flags are cleared. If the service is not bound yet, nothing here runs and both flags
			// wait for playlistConnection.
			if(autoPlayTrack>=0) {
				boolean playlistMatches=playlist.isSamePlaylist(audioService.getPlaylist());
				if(
					audioService.isStopped() ||
					(audioService.isPaused() && !playlistMatches)
				) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack=-1;
			}
			else if(autoPlayOnStart) {
				boolean playlistMatches=playlist.isSamePlaylist(audioService.getPlaylist());
				if(
					audioService.isStopped() ||
					(audioService.isPaused() && !playlistMatches)
				) {
					playTrackAt(0);
				}
			}
			else {
				// With no auto-play pending there is nothing left to do.
				return;
			}
			autoPlayOnStart=false;
		}
	}
	
	//
	// Save/load shuffle and repeat modes
	//
	private SharedPreferences getPrefs() {
		// One preferences file holds both mode keys, so the modes carry over between launches.
		return getSharedPreferences(
			"com.rentafen.fayrouz.fai_rouz.AudioActivity",
			MODE_PRIVATE
		);
	}
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode=null;
		SharedPreferences prefs=getPrefs();
		if(prefs!=null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant; a missing key gives OFF.
			repeatMode=RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name()
				)
			);
		}
		return repeatMode;
	}
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode=null;
		SharedPreferences prefs=getPrefs();
		if(prefs!=null) {
			// A missing key gives SEQUENTIAL; an unknown stored name throws
			// IllegalArgumentException.
			shuffleMode=ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()
				)
			);
		}
		return shuffleMode;
	}
	private ShuffleMode getShuffleMode() {
		// The stored preference wins. The playlist's mode, then the service's mode, then the
		// default are used only when the load gives null.
		ShuffleMode shuffleMode=loadShuffleMode();
		if(shuffleMode==null) {
			shuffleMode=playlist!=null ?
				playlist.shuffleMode :
				(
					audioService!=null ?
						audioService.getShuffleMode() :
						ShuffleMode.SEQUENTIAL
				)
			;
		}
		return shuffleMode;
	}
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode=loadRepeatMode();
		if(repeatMode==null) {
			repeatMode=playlist!=null ?
				playlist.repeatMode :
				(
					audioService!=null ?
						audioService.getRepeatMode() :
						RepeatMode.OFF
				)
			;
		}
		return repeatMode;
	}
	private void setShuffleMode(ShuffleMode mode,String message) {
		//
		// Store the mode for the playlist
		//
		if(playlist!=null) {
			// Choosing SHUFFLE reorders the list at once; choosing SEQUENTIAL only records the
			// mode.
			playlist.shuffleMode=mode;
			//
			// Reorder playlist if needed
			//
			if(mode==ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		//
		// Do the same for the AudioService playlist
		//
		final Playlist audioServicePlaylist=
			audioService!=null ?
				audioService.getPlaylist() :
				null
		;
		if(audioServicePlaylist!=null) {
			audioServicePlaylist.shuffleMode=mode;
			if(mode==ShuffleMode.SHUFFLE) {
				//
				// If they are playing the same playlist, don't reshuffle
				//
				if(
					playlist==null ||
					!audioServicePlaylist.hasSameOrder(playlist)
				) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("PLAYLIST_MODE",mode.name());
				// commit() writes synchronously, so the next getShuffleMode call already reads the
				// new mode.
				editor.commit();
			}
		}
		if(message!=null && message.length()>0) {
			showToast(message);
		}
	}
	private void setRepeatMode(RepeatMode mode,String message) {
		if(audioService!=null) {
			// The service gets the mode through its setter, while the activity's playlist takes it
			// as a field.
			audioService.setRepeatMode(mode);
		}
		if(playlist!=null) {
			playlist.repeatMode=mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
		if(message!=null && message.length() > 0) {
			showToast(message);
		}
	}

	//
	// Update various indicators
	//
	private void updateShuffleIndicator(ShuffleMode mode) {
		final ImageButton playlistIndicator=
			(ImageButton)findViewById(R.id.indicator_shuffle)
		;
		if(playlistIndicator!=null) {
			int color;
			// Sequential shows the plain shuffle icon in the inactive color. Shuffle keeps the
			// icon and uses the active color.
			switch(mode) {
				case SEQUENTIAL:
					playlistIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color=inactiveColor;
					break;
				case SHUFFLE:
					color=activeColor;
					break;
				default:
					playlistIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playlistIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					return;
			}
			playlistIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}
	private void updateRepeatIndicator(RepeatMode mode) {
		final ImageView repeatIndicator=
			(ImageView)findViewById(R.id.indicator_repeat)
		;
		if(repeatIndicator!=null) {
			int color;
			// Off and all-tracks use the plain repeat icon and one-track uses its own icon; each
			// mode other than off uses the active color.
			switch(mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color=inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color=activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(
							Audio629681.this,
							R.attr.colorPrimary
						)
					);
					color=activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}

	//
	// Determines if the current playlist matches the one being played
	//
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return
			audioService!=null &&
			playlist!=null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//
	// Returns true if the cached file at the given path exists
	//
	private boolean isCachedFileAvailable(String path) {
		// The cache service turns the stored file name into a path, and the file must exist there.
		// Null or empty names give false.
		return
			audioCacheService!=null &&
			path!=null &&
			path.length()>0 &&
			new File(audioCacheService.getCachePath(path)).exists();
	}

	//
	// Restores the saved list position
	//
	private void restoreListScroll() {
		// getPreferences is private to this activity, so the saved row does not mix with other
		// screens. A missing value scrolls to row 0.
		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		if(prefs!=null) {
			int firstVisibleItem=prefs.getInt("listIndex",0);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	/**
	 * Besides the row, it records the playlist's player state and current index.
	 */
	private void saveListState() {
		if(layoutManager!=null) {
			int firstVisibleItem=layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, position 0 is saved instead.
			if(firstVisibleItem==RecyclerView.NO_POSITION) {
				firstVisibleItem=0;
			}
			SharedPreferences prefs=getPreferences(MODE_PRIVATE);
			if(prefs!=null) {
				SharedPreferences.Editor editor=prefs.edit();
				if(editor!=null) {
					editor.putInt("listIndex", firstVisibleItem);
					if(playlist!=null) {
						editor.putString(
							"playerState",
							playlist.playerState.name()
						);
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//
	// Shows a toast message that doesn't stack
	//
	private void showToast(String message) {
		if(message!=null && message.length() > 0) {
			if(toast==null) {
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if(toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	//
	// Saves the playlist
	//
	private void savePlaylist() {
		// The intent carries only the file name; the playlist reaches the manager through
		// setCurrentPlaylist just before the service starts.
		final Intent intent=new Intent(
			"com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.action.SAVE",
			null,
			this,
			Audio629681_PlaylistManager.class
		);
		intent.putExtra(
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
			"Audio629681_playlist.json"
		);
		//
		// Cache the playlist
		//
		Audio629681_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//
	// Brings the cache states of the playlist's items in line with the files and the player
	//
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(), because doInBackground reads the playlist and both
		 * services through it on a background thread.
		 */
		Audio629681 activity;

		/**
		 * For each track the cache knows, the downloaded flag is matched to whether the cached
		 * file exists. With the service bound, queued downloads are started and play states are
		 * corrected. Returns true if any state was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist=activity.playlist;
			boolean changed=false;
			if(currentPlaylist!=null && activity.audioCacheService!=null) {
				boolean storageReady=NetworkUtils.isStorageAvailable();
				boolean canDownload=NetworkUtils.isDownloadAllowed();
				if(activity.audioService!=null) {
					boolean isCurrent=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying=isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count=activity.playlist.size();
					for(int i=0;i<count && !isCancelled();i++) {
						AudioItem item=activity.playlist.getItem(i);
						if(item!=null) {
							String url=item.url;
							boolean isNowPlaying=item.isSameTrack(nowPlaying);
							if(activity.audioCacheService.contains(url)) {
								CacheItem cacheItem=activity.audioCacheService.getItem(url);
								if(cacheItem.downloaded) {
									// A track marked downloaded whose file is missing, or whose
									// storage is unavailable, loses the flag.
									if(!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url,false);
										changed=true;
									}
								}
								else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url,true);
									}
									else {
										activity.audioCacheService.setState(url,CacheItem.CacheState.NONE);
									}
									changed=true;
								}
								CacheItem.CacheState status=cacheItem.state;
								// Queued items start downloading only while downloads are allowed,
								// and never for live streams.
								if(canDownload && status==CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.url);
									}
								}
								else if(
									(status==CacheItem.CacheState.PLAYING || status==CacheItem.CacheState.STREAMING) &&
									(!isCurrent || !isNowPlaying)
								) {
									activity.audioCacheService.setState(url,CacheItem.CacheState.STOPPED);
									changed=true;
								}
							}
							// The current track's state follows the service: streaming, playing or
							// paused. When the service is stopped, the track is left in the state
							// the steps above set.
							if(isCurrent && isNowPlaying) {
								CacheItem.CacheState newStatus;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										newStatus=CacheItem.CacheState.STREAMING;
									}
									else {
										newStatus=CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									newStatus=CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(url,newStatus);
								changed=true;
							}
						}
					}
				}
				else {
					// Without the service only the file checks run; play states are left as they
					// are.
					int count=activity.playlist.size();
					for(int i=0;i<count && !isCancelled();i++) {
						AudioItem item=activity.playlist.getItem(i);
						if(item!=null) {
							String url=item.url;
							if(activity.audioCacheService.contains(url)) {
								CacheItem cacheItem=activity.audioCacheService.getItem(url);
								if(cacheItem.downloaded) {
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url,false);
								}
								else {
									if(cacheItem.state!=CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url,true);
									}
									else {
										activity.audioCacheService.setState(url,CacheItem.CacheState.NONE);
									}
								}
								changed=true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean. The list is redrawn only if something
			// changed and the task was not cancelled.
			Boolean changed=(Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView!=null) {
				RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
