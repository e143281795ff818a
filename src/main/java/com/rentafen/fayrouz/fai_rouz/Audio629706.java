/*
 * Runs a playlist screen that lists tracks and drives a bound AudioService through start intents.
 * It mirrors the service's state in the seek bar, time labels, title and play/pause buttons. The
 * playlist is built straight from resource arrays, or, when expandable, comes from
 * Audio629706_PlaylistManager, whose LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts replace the
 * list and sync it into the service. AudioCacheService handles downloads and deletes. Each context
 * menu item encodes its action in the group id and the row in the item id. Track info is fetched
 * behind managed dialog 3 and shown in dialog 2. Binds and receivers are set up in onStart and
 * torn down in onStop.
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

public class Audio629706 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Whether the track arrays have to go through Audio629706_PlaylistManager before use. It is
	 * worked out in onCreate, saved across recreation, and read by onRestart and onStop to decide
	 * on reloading, expanding and saving.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Requests one automatic start of track 0 on a fresh launch. Whichever of refreshAdapter and
	 * onServiceConnected first has both the playlist and the service acts on it and clears it.
	 */
	private boolean startPlayback;
	private boolean retained;
	/**
	 * True while dialog 2 should show track info. Its OK button and its cancel clear it,
	 * onSaveInstanceState stores it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * A refresh spinner requested while refreshMenuItem was still null. showRefreshProgress and
	 * hideRefreshProgress set and clear it, and it is kept in the saved state under
	 * START_PROGRESS_KEY.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It follows playlistIsExpandable and is
	 * saved across recreation, since the menu may be rebuilt afterwards.
	 */
	private boolean needRefreshAction;
	/**
	 * The text last passed to setTrackTitle. updatePlaybackUi and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string before replacing or
	 * blanking the title.
	 */
	private String statusText;
	/**
	 * The visibility the blink runnable applies next to the current-time text. Each run applies it
	 * and then flips it. For example, starting from false, the first run hides the text and the
	 * second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each of these four flags gates one context menu action, both when the menu is built and when
	 * its item is handled in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Tint for the play, pause, prev and next buttons and for the title and time texts.
	 * applyToolbarColors replaces it with a palette color or the toolbar theme's color.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors derives it
	 * from the toolbar theme with accentColor as the base, or copies accentColor when there is no
	 * theme.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * True after cacheConnection connects, and false after a disconnect or the unbind in onStop.
	 * onStart binds the cache service only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Set when playbackConnection connects, and cleared on disconnect and in onStop. playTrack
	 * binds the service itself whenever it is false, and onStop unbinds only while it is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * -1 means no ringtone request is pending. Both pending fields are set and cleared together.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track position taken from the context menu item id, not a sound type. Every caller
	 * that hands it to setTrackAsSound passes it as the position argument.
	 */
	private int pendingTrackType = -1;
	/**
	 * Track index from the launching intent, with -1 meaning none. It is used once and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display, read in onCreate. It stays -1 when getDefaultDisplay
	 * returns null.
	 */
	private int displayRotation = -1;
	/**
	 * Dark palette color from onToolbarSwatchReady, also used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	int appNameResId = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list this screen shows. A manager broadcast can replace it, and onServiceConnected can
	 * swap in the service's own instance. A reference kept from an earlier moment may therefore
	 * point to a list that is no longer shown.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheRefresher;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. While it is null, the
	 * play, pause and stop buttons do nothing, and prev and next only move the local selection.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. While it is null, downloads and deletes are sent as start
	 * intents to AudioCacheService, and cancel and position reset are skipped.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop, which limits registration to once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Obtained in onCreate. onStart and onStop use it without a null check, so they rely on
	 * onCreate having run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Looked up again in updatePlaybackUi and nulled in onStop. progressUpdater checks it for
	 * null, so a poll posted before onStop does nothing afterwards.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached title view. playTrack and onStop null it, and updatePlaybackUi reads null as
	 * permission to overwrite the title with the now-playing text.
	 */
	private TextView trackTitleView;
	/**
	 * Cached on first lookup. updatePlayPauseButtons repeats the lookup while these are null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise. While a
	 * refresh runs, it carries a ProgressBar action view in place of its icon.
	 */
	private MenuItem refreshMenuItem;

	private Toast toast = null;
	/**
	 * Toggles the current-time text each time it runs. This is used to show that playback is
	 * paused.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that constructs the activity, so runnables posted from task callbacks
	 * in showTrackInfo and onPrepareDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Root of dialog 2's layout, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info text, in pixels. It is saved with the state and applied
	 * with a posted scrollTo after dialog 2 has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The texts that dialog 2 shows. Every path that opens the dialog writes all of them before
	 * showDialog(2), and they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog to start the task, and saved across recreation. It is cleared when a result
	 * arrives or the fetch is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task. Cancelling dialog 3 or destroying the activity cancels and clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write from a task callback thread is seen by the main thread. A live stream
	 * whose url equals this value is shown without another fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * File the playlist manager loads from and saves to. It is used by loadPlaylist,
	 * expandPlaylist and savePlaylist, and by the load intent inside a cache autoplay request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio629706_playlist.json";
	private static final String CACHE_CLASS = "com.rentafen.fayrouz.fai_rouz.AudioCache";
	/**
	 * Intent actions are built from this prefix. For example, CACHE_DOWNLOAD_INTENT is
	 * "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD".
	 */
	private static final String CACHE_PREFIX = CACHE_CLASS + ".";
	private static final String CACHE_DOWNLOAD_INTENT = CACHE_PREFIX + "action.DOWNLOAD";
	private static final String CACHE_DELETE_INTENT = CACHE_PREFIX + "action.DELETE";
	/**
	 * Whenever the cache service connects, CACHE_FILENAME is selected and CACHE_REFRESH_FILENAME
	 * is merged into it.
	 */
	private static final String CACHE_REFRESH_FILENAME = "Audio629706_cache.dat";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Action of the autoplay intent built for downloads in context group 11.
	 */
	private static final String PLAY_INTENT = "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY";
	/**
	 * Action of the intent that onStart binds AudioService with.
	 */
	private static final String CREATE_SERVICE_ACTION = "com.rentafen.fayrouz.fai_rouz.audio.action.START";

	/**
	 * Keys for values that onSaveInstanceState keeps in the Bundle and onCreate reads back.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	/**
	 * Keys in the shared player preferences. The values are enum names, read back with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Extra carrying the track index to play, used in play intents and in the autoplay intent.
	 */
	private static final String TRACK_INDEX_EXTRA = "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX";
	/**
	 * Prefix for the playlist manager's actions and broadcasts. For example, LOAD_PLAYLIST_INTENT
	 * is this prefix followed by "action.LOAD".
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629706.PlaylistManager.";
	private static final String LOAD_PLAYLIST_INTENT = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String EXPAND_PLAYLIST_INTENT = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String SAVE_PLAYLIST_INTENT = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

	/**
	 * Extras read from the launching intent in onCreate.
	 */
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Saved-state keys for the refresh flags and the expandable flag.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static boolean enabled = true;
	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Builds the share text. For example, title "Song", album "A", artist "B" and year "1999" give
	 * "Song (A, B, 1999)". Only an artist gives "Song (B)", and no extra fields gives "Song".
	 * Remote items get " " plus the source added. With no title, the source alone is used, and the
	 * result is always put into the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Stays empty for a null item, and for an item with neither title nor url. In both cases
		// listening_to gets an empty argument.
		String trackName = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// A field counts as present only when it is non-null and non-empty, so an empty
				// album is treated like a missing one.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of album, artist and year is present.
				if (hasAlbum || hasArtist || hasYear) {
					trackName = title + " (";
					// Album leads, and artist and year follow it, each after a comma and a space.
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasArtist) {
						trackName += artist;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				} else {
					trackName = title;
				}
				// The source is added only for remote items, and only in the titled branch.
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.url;
				}
			} else {
				// An untitled item uses its url alone, with no parentheses and no extra space.
				String src = item.url;
				if (src != null && src.length() > 0) {
					trackName = item.url;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount or a missing card both return false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted;

        String state = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(state);

        return mounted;
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned there.
	 */
	private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
	}

	/**
	 * Assumes telephony when no TelephonyManager is available. A phone type of NONE, as on
	 * Wi-Fi-only tablets, hides the ringtone option and makes setTrackAsSound refuse type 1.
	 */
	private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
	    return hasTelephony;
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Becomes true when dialog 2 was showing or an info fetch was pending before recreation.
        // It then makes the playlist load below ask for a maximum age of 0.
        boolean showingInfo = false;
        // Fetched first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629706_activity_title);

        // Inflates the music controls into the stub. An inflated id of View.NO_ID lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub skips inflation, and every control lookup below tolerates a
        // missing view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Every control sends its clicks to onClick, which tells them apart by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // There is no null check here, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Changes to the rows are declared not to change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, and -1 means not resolved yet. The share text falls back to the app name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Track info and the dialog flags are restored before the playlist work below. The maximum
        // age depends on them, and managed dialogs shown again after recreation read these fields.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved pending item means dialog 3 is shown again after recreation, and
            // onPrepareDialog restarts the fetch from it.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            // A restored status text is written into the title view at once.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // A missing extra gives -1, meaning no track is requested.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            // A missing extra counts as a normal launch.
            isFromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Playback starts on its own only on a fresh launch that did not come from the
        // notification. It is not restarted on recreation or when returning through the
        // notification.
        startPlayback = savedInstanceState == null && !isFromNotification;

        // If the manager is already loading, for example after a rotation, no second load is
        // started. The result arrives through PlaylistManagerReceiver.
        if (!Audio629706_PlaylistManager.isLoading(this)) {
            // Worked out from the track types and files arrays. Only an expandable list goes
            // through the playlist manager.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio629706_track_types, R.array.Audio629706_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age passed to the playlist manager, in milliseconds. 24 * 60 * 60 *
                // 1000 = 86,400,000, one day. 0 is passed when a track info dialog was open or
                // being filled.
                long maxAge = showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays on
                // the main thread, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path for this playlist. expandPlaylist builds its template with the same value.
                expander.path = "Audio629706/playlist_37";
                expander = expander.withResources(this, R.array.Audio629706_track_files, R.array.Audio629706_track_titles, R.array.Audio629706_track_descriptions, R.array.Audio629706_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // build() returns the list directly, so refreshAdapter can use it on the next
                // line.
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On recreation during a load, the saved expandable flags are kept. They are only
            // worked out again on a fresh start.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio629706_track_types, R.array.Audio629706_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio629706_PlaylistManager.isExpanding(this)) {
                // A recreation during an expand shows the spinner again. The EXPANDED or ERROR
                // broadcast hides it later.
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load here, and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // getDefaultDisplay may return null, which leaves displayRotation at -1.
        Display currentDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }
        // Theme colors are applied now. onToolbarSwatchReady may replace them with palette colors
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME. The answer comes back as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The explicit class makes Audio629706_PlaylistManager handle the action. The reply
        // arrives through PlaylistManagerReceiver, which onStart registers.
        Intent intent = new Intent(LOAD_PLAYLIST_INTENT, null, this, Audio629706_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit is sent as a long. Callers pass 0, or one day in milliseconds.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareAction is set, share is pinned to the toolbar with its own icon. Otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. Without it, refreshMenuItem
        // stays null and progress requests are only remembered.
        if (needRefreshAction) {
            // If the menu lacks the refresh item, findItem gives null and showRefreshProgress only
            // remembers the request.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // The checked submenu item is set from getShuffleMode each time the menu opens, so it
        // follows changes made with the indicator button too.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // Starts at repeat_mode_off, so OFF and any unlisted mode both check that item.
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
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list scroll is saved before the expand replaces the list, and refreshAdapter
                // scrolls back to it when the new list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String label = "";

                // The service's now-playing text is preferred unless it equals "no track". The
                // playlist's current item is used only when the service is not prepared. The app
                // name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    // For example, a now-playing text of "Song" becomes listening_to with "Song".
                    // A text equal to no_track clears the label instead.
                    String src = audioService.getNowPlayingText();
                    if (src != null && src.length() > 0) {
                        label = src;
                        if (!label.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, src);
                        } else {
                            label = "";
                        }
                    }
                    // A remote track's url is appended after a space, or used alone when the label
                    // is empty.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (label.length() > 0) {
                                label += " ";
                            }
                            label += track.url;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 leaves the label empty, which falls through to the app
                    // name below.
                    if (playlist.getCurrentIndex() != -1) {
                        label = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (label.length() == 0) {
                    // For example, with no service track and no current playlist item, the text is
                    // listening_to with the app name.
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                // The label is sent as plain text through ACTION_SEND, and the system offers the
                // apps that can take it.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Without a bound service nothing is sent, but the item still counts as
                    // handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one, the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        // Items not handled here, or whose precondition failed, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629706_activity_title);
    }

    /**
     * -1 for darkColor means no swatch, so the controls' background is left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(lightColor);
    }

    /**
     * -1 means no palette color, so the accent is taken from the toolbar theme's primary text
     * color. If the theme cannot be resolved, the field's initial value is kept. The secondary
     * color comes from the same theme with the accent as its base.
     */
    private void applyToolbarColors(int lightColor) {
        // -1 means no swatch color: derive the accent color from the toolbar theme
        if (lightColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            accentColor = lightColor;
        }

        // secondaryColor starts from the accent, so without a toolbar theme the indicators look
        // the same as the buttons.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), accentColor);
        }
        // Buttons and texts take accentColor, and only the shuffle and repeat indicators take
        // secondaryColor. SRC_IN replaces each icon's own color with the tint.
        ImageView buttonImg = (ImageView)findViewById(R.id.play);
        if (buttonImg != null) {
            buttonImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImg = (ImageView)findViewById(R.id.pause);
        if (buttonImg != null) {
            buttonImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        buttonImg = (ImageView)findViewById(R.id.prev);
        if (buttonImg != null) {
            buttonImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImg = (ImageView)findViewById(R.id.next);
        if (buttonImg != null) {
            buttonImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonImg != null) {
            buttonImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonImg != null) {
            buttonImg.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this list first, so the index in the play intent refers to
                // it.
                audioService.setPlaylist(playlist);
                // startIndex is reset to 0 before every play request, as in playTrack and
                // onServiceConnected.
                audioService.startIndex = 0;

                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                // Plays the activity's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as start intents carrying the service's own action
                // strings. The screen itself changes nothing here.
                String action = audioService.getPauseAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next are sent to the service.
            // Otherwise only the list's selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                String action = audioService.getPreviousAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Local navigation changes only the selection, not playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String action = audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The activity's list is always reshuffled when shuffle is turned on. The service's list is
     * reshuffled only when it does not hold the same tracks as the activity's list. The mode is
     * saved, so getShuffleMode returns it from now on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local hides the field. Below, this.playlist is the activity's list and playlist is
        // the service's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both fields refer to one list, as after onServiceConnected takes over the
                // service's instance, that list has just been shuffled above. hasSameOrder decides
                // whether a second shuffle is skipped.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Stored by enum name, which readSavedShuffleMode turns back into the mode with
                // valueOf.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit() writes at once, so a read straight after, such as in
                // onPrepareOptionsMenu, sees the new mode.
                editor.commit();
            }
        }

        // A null or empty message, as the menu items pass, shows no toast.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Shuffle on is tinted accentColor and off is tinted secondaryColor. SHUFFLE only changes the
     * tint and keeps whatever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int resId;

            switch (mode) {
                case SEQUENTIAL:
                    // SEQUENTIAL resets the plain shuffle icon along with the inactive tint.
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    resId = secondaryColor;
                    break;
                case SHUFFLE:
                    resId = accentColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The chosen color is applied as an SRC_IN filter, so it replaces the icon's own
            // color.
            indicatorView.setColorFilter(resId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference wins over the playlist's and the service's own modes. SEQUENTIAL is
     * used only when there is no preference, no playlist and no service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain icon, and only
     * the tint tells them apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int resId;

            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resId = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    resId = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    resId = accentColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    resId = secondaryColor;
                    indicatorView.setColorFilter(resId, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(resId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is pushed to both the service and the activity list, then saved. The saved value
     * takes precedence on the next read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // Repeat reaches the service through its setter, while shuffle is written to the
            // service's playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Stored by enum name and committed at once, like the shuffle mode.
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * The saved preference wins. OFF is used only when there is no preference, no playlist and no
     * service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same layout as onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Clearing trackInfoTask makes any late listener callback do nothing, because every listener
     * checks it is non-null first. onSaveInstanceState has already stored gettingTrackInfo by this
     * point.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // cancel(true) allows the task's thread to be interrupted.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // With audioService null, a progressUpdater run that is still queued does nothing.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with id -1 carry no track position and are left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action and the item id is the track position. Groups 1 to 4 and 6
        // match the items added in onCreateTrackContextMenu.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 need WRITE_SETTINGS first. Without it, the group and position
                    // are parked and the user is offered the system settings screen.
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // The share text comes from the row's item, with the app name used when the
                    // text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // A null item shows the could-not-get-item toast, and nothing is shared.
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String label = buildTrackLabel(track);
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Stored before showDialog(3), because onPrepareDialog reads
                        // gettingTrackInfo to choose and start the fetch.
                        gettingTrackInfo = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    // Live streams and non-cacheable items cannot be downloaded, so groups 11 and
                    // 12 do nothing for them.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Reserved for the autoplay PendingIntent below. The nested load
                        // PendingIntent takes another code.
                        int cacheRequestCode = RequestCodes.next();
                        Playlist statePlaylist = playlist;
                        String trackTitle = track.title;
                        // The autoplay intent names the track index, player type, playlist id and
                        // manager prefix, plus the title when there is one.
                        Intent statePlayIntent = new Intent(PLAY_INTENT, null, this, AudioService.class);
                        statePlayIntent.putExtra(TRACK_INDEX_EXTRA, id);
                        statePlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (statePlaylist != null) {
                            statePlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", statePlaylist.id);
                        }
                        statePlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629706_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            statePlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", trackTitle);
                        }
                        // A load intent for this playlist's file travels inside the autoplay
                        // intent as a PendingIntent.
                        Intent loadIntent = Audio629706_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With flags 0, an existing PendingIntent with the same request code and
                        // an equal intent is reused with its old extras. Distinct codes keep each
                        // request's track index and playlist id.
                        statePlayIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, statePlayIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // The bound cache service is called directly. When it is not
                                // bound, the same download is sent as a start intent carrying the
                                // autoplay PendingIntent.
                                audioCacheService.download(track.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(CACHE_DOWNLOAD_INTENT, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means no download is requested, and the user
                            // sees the unable-to-start toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // When bound, the cache service starts the download itself. When not
                        // bound, the download goes out as a start intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.url);
                            // Returning here is the same as the break below. Both report the item
                            // as handled.
                            return true;
                        }

                        Intent cacheIntent = new Intent(CACHE_DOWNLOAD_INTENT, null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                        cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Cancel needs the bound cache service. Otherwise the item is handled with
                        // no effect.
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        // startIndex and autoplay are reset before the pause, as before the stop
                        // in group 17.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        startService(new Intent(action, null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    // Unlike groups 16 and 17, resetting another track's position needs only the
                    // cache service.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the track now playing, the service is rewound to 0 as well. For any
                    // other track, only the stored position in the cache service is cleared, and
                    // only when that service is bound.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // seekTo(0) rewinds the playing track at once.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        removed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            removed = true;
                        }
                    }
                    // Rows are redrawn only when a position was actually reset.
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Deletes directly when the cache service is bound. Otherwise it sends
                        // CACHE_DELETE_INTENT with the url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(track.url);
                        } else {
                            Intent cacheIntent = new Intent(CACHE_DELETE_INTENT, null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group listed above returns true, even when its checks failed and nothing was done.
        return true;
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and cached. A layout without it makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the time visible, since the blink may have stopped while the text
     * was hidden.
     */
    private void resetBlinker() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The selection is moved before the adapter is read, so the list and the service agree on the
     * index. If the service is not bound, a bind is started and the UI update is left to
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // When the adapter gives no item or no service is bound, nothing starts, although the
        // selection above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            // The service is handed this list first, so TRACK_INDEX_EXTRA refers to it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is switched off before each explicit play.
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent playIntent = new Intent(action, null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX_EXTRA, position);
            // Sent as a start intent, so the service is started as well as bound.
            startService(playIntent);

            // Clearing the cached view makes updatePlaybackUi take its "no title view" branch and
            // write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent. bindRequested stops onStart from
                // issuing a second bind while this one is pending.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // With a bound service, the controls update at once.
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        // Cached on first lookup, as in setTotalTimeText.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when both the service and the list exist and isSamePlaylist matches. Prev, next,
     * seeking, the pause button and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, track not
     * a live stream, and telephony present for type 1. Each failure shows its own toast. Only when
     * all pass are the item, its playlist folder and the type handed to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                // An invalid position leaves track null, which shows the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // The toast names the sound type through getTypeLabel. For example, type 4
                        // puts the alarm_sound label into the message.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // The telephony check applies only to the ringtone type. Notification and
                        // alarm sounds are allowed on any device.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The extras carry the item, the playlist folder and the sound type.
                            Intent rintentent = new Intent(this, SetRingtoneService.class);
                            rintentent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", track);
                            rintentent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            rintentent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(rintentent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Storage is checked first, so an unmounted card gives this toast even for a valid
            // track.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Valid types are 1 ringtone, 2 notification and 4 alarm. Any other value, including 3, throws
     * IllegalArgumentException. Callers must translate the menu group 3 into type 4 before calling
     * this.
     */
    private String getTypeLabel(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    // Created with an empty text, and the real text is set just below.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Taps go straight to playTrack, the same as context groups 14 and 15.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one item per enabled action. The group id encodes the action and the item id is the row
     * position, which onContextItemSelected reads back. The ringtone item is left out on devices
     * without telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache items appear only for cacheable tracks. For group 12, onContextItemSelected
            // also skips live streams.
            if (audioItem != null && audioItem.isCacheable()) {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * The file name is not tied to this class, so repeat and shuffle modes are kept in one
     * preferences file under that name.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF, so valueOf always gets a name. The fallback to the playlist or service in
     * getRepeatMode runs only if getPlayerPrefs returns null. A stored name not in RepeatMode
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            String s = playerPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }
        return result;
    }

    /**
     * Same as readSavedRepeatMode. The default is SEQUENTIAL, and an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            String s = playerPrefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }
        return result;
    }

    /**
     * gettingTrackInfo is parcelled so that an info fetch still in progress can be restarted after
     * recreation. The scroll offset is only saved while the info dialog is showing and its view
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            // Stored only while a fetch is pending. A missing key restores as null in onCreate.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        // lastBadHtml is saved even when null, so the restored activity starts with the same
        // value.
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo) {
            View view = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
            if (view != null) {
                // The live offset replaces the field, so the saved value is where the user left
                // the text.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        // The info texts are always saved, so dialog 2, when shown again after recreation, has its
        // text.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // The refresh and expandable flags are saved, so a recreation during a manager load keeps
        // them.
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
        // statusText is saved so onCreate can restore the title text.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saving the scroll position here means it is stored before any stop or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

	    retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the
     * playlist state and current index. The values go into this activity's own preferences, which
     * restoreListScroll reads back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // For example, if rows 3 to 9 are fully visible, 3 is stored, and restoreListScroll
            // later scrolls to row 3.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            // getPreferences is private to this activity class, unlike the shared getPlayerPrefs
            // file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        // The player state is stored by enum name. The current index may be -1
                        // when nothing is selected.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are stored before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back to the screen, an expandable playlist is expanded again if the manager
        // reports EXPANDED. It is reloaded from the saved file if the manager reports SAVED.
        if (playlistIsExpandable) {
            // Ads refresh here only for expandable playlists.
            AdManager.refresh();
            PlaylistStatus status = Audio629706_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is the same one-day age used in onCreate.
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must exist in the layout. Many methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListState and restoreListScroll skip their scroll work while it is
     * null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls back to the row saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position 0 is used when nothing was saved.
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The template playlist is handed to the manager before the service is started, so the expand
     * works on it. SAVE_AFTER_EXPANDING makes the manager write the result to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(EXPAND_PLAYLIST_INTENT, null, getApplicationContext(), Audio629706_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same path, load mode and owner as the direct build in onCreate, with the
        // current shuffle and repeat modes.
        expander.path = "Audio629706/playlist_37";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629706_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids are sent in the intent.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629706_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629706_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629706_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629706_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
        showRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new playlist, so the RecyclerView keeps
     * its views.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context and as the listener for track
            // clicks and for context menus.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629706));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after the adapter holds the new list, so the saved row index
        // refers to it.
        restoreListScroll();

        // Auto-start needs both the playlist and the service. If the service is not bound yet,
        // onServiceConnected handles autoPlayTrack and startPlayback later.
        if (playlist != null) {
            if (audioService != null) {
                // A track index from the intent takes priority over the plain startPlayback
                // request.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Starts only when the service is stopped, or paused on a different playlist.
                    // That way reopening the screen does not interrupt this playlist's own paused
                    // or playing track.
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    // The autoplay index is consumed after one attempt, even if playback was not
                    // started.
                    autoPlayTrack = -1;
                } else if (startPlayback) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing requested, the method returns early, which leaves startPlayback
                    // untouched. It is already false on this path.
                    return;
                }
                startPlayback = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after a load or expand has replaced the activity's playlist. The service keeps
        // playing, but its list object is swapped for the new one. The new list gets the service's
        // current track and playback state first, so the selection does not jump.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service already holds the same object as the activity, indexes cannot
                // have drifted. Only the state copy below is needed.
                if (!servicePlaylist.matches(playlist)) {
                    // If the service is playing some other playlist, the new list is not handed
                    // over at all and the service keeps its own.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item at that index is what
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new list, first as an item and then by source. For example, a track that
                    // moved from index 3 to index 5 after expanding is found at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If no match is found, the index stays -1 and the new list keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when no index could be matched.
                newPlaylist.playerState = audioService.getState();
            }
            // This line is also reached when the service had no playlist. In that case the new
            // list is handed over with no index or state copied.
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset whenever the service's list is replaced.
            audioService.startIndex = 0;
        }
    }

    /**
     * A null or empty file name counts as not cached. So does an unbound cache service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main thread. For a
     * stream with metadata, the song title is put under the item title after two line separators.
     * For example, "Radio" and "Song" become "Radio", a blank line, then "Song".
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata) {
        // Cleared at once, before the post. If dialog 3 is cancelled in the meantime, its listener
        // finds no task and only the dialog closes.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed inside the post, on the handler's thread.
                    removeDialog(3);

                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String description;
                    // ShoutcastMetadata.empty() is compared by reference, so only that object
                    // counts as no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // line.separator is the platform's line ending.
                        String linefeed = System.getProperty("line.separator");

                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = track.title + linefeed + linefeed + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A non-zero streamStatus is shown as online and 0 as offline.
                        int resId = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Each statistic gets its own line, and the bitrate line has no trailing
                        // separator.
                        shoutcast = getString(resId) + linefeed;
                        // Current and unique listener counts are both passed into the one
                        // metadata_current_listeners format.
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + linefeed;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + linefeed;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + linefeed;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so these are always empty and their
                    // sections stay hidden.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    // The description always comes from the item, even for streams with metadata.
                    description = track.description;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the view only while
                    // it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(track.url);
                }
            });
        }
    }

    /**
     * For example, a null url gives false, so such a live stream goes straight to showTrackInfo
     * with empty metadata, as does a url equal to lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String html) {
        boolean result = false;

        if (html != null) {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the "getting info" progress. These are managed
     * dialogs, so the framework shows them again after recreation and calls this again. That is
     * how a fetch interrupted by rotation is restarted from gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // While showingTrackInfo is false, the view keeps whatever it showed before.
            if (showingTrackInfo) {
                // Each section has a heading, a divider line and a text view. All three are hidden
                // together when the text is null or empty, so sections with nothing in them take
                // no space.
                if (trackInfoView != null) {
                    TextView t;
                    View v1;
                    View v2;

                    // The title section always shows, with track_has_no_title when the text is
                    // empty.
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    v1 = trackInfoView.findViewById(R.id.artist_heading);
                    v2 = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    v1 = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // The saved scroll is applied only in the description branch.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out. Before that, scrollTo would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is read when the post runs, not when it
                                        // is queued.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose source equals lastBadHtml is not fetched again. The
                    // dialog opens at once with empty metadata.
                    boolean retry = differsFromLastBadHtml(track.url);
                    if (retry) {
                        // Kept set while the task runs, so onSaveInstanceState can store it and a
                        // recreation restarts the fetch.
                        gettingTrackInfo = track;
                        StreamInfoTask2.DownloadListener shoutcastInfoListener = new Audio629706DownloadListener(this, track);
                        StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(shoutcastInfoListener);
                        // Remembered so that cancelling dialog 3, and onDestroy, can cancel it.
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{track.url});
                    } else {
                        showTrackInfo(track, ShoutcastMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = track;
                    // The same callback serves both asset tracks and non-stream tracks fetched by
                    // url.
                    TrackInfoCallback streamInfoListener = new Audio629706TrackInfoCallback(this, track);
                    // Asset tracks are read through a file descriptor. Other non-stream tracks are
                    // fetched by url with StreamInfoTask.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetSrc = track.url;
                            // A null or empty folder leaves the url unchanged.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when there is one.
                            // For example, folder "music" and source "a.mp3" give "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetSrc = assetFolder + "/" + assetSrc;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetSrc)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Audio629706ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.url});
                    }
                }
            } else {
                // Dialog 3 restored with no track recorded has nothing to fetch, so it is removed.
                if (handler != null) {
                    handler.post(new Audio629706ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog clears showingTrackInfo, so it is not saved and
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // An indeterminate spinner with the getting_track_info message. Cancelling it runs
                // the listener below.
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // track. Any later result is then ignored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;
            default:
                // Other ids are left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * If the menu has not been created yet, the request is remembered. onCreateOptionsMenu starts
     * the progress once refreshMenuItem exists. The flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            // A ProgressBar replaces the refresh icon as the item's action view.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view brings back the plain refresh item.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * WRITE_SETTINGS cannot be asked for at runtime like a normal permission. The user is sent to
     * the system screen for this app instead. Request code 50 must match the check in
     * onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int trackType) {
        // The group and position are parked so onActivityResult can finish the request after the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int dialogId) {
                switch (dialogId) {
                    // Any other button drops the pending request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens the settings page for this one app rather than
                        // the full list.
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both OK and Cancel, and callers tell them apart by the button id
        // passed to onClick.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        // The result code is ignored. Permission is checked again with canWriteSettings(), because
        // the user can return from the settings screen either way. The request is only resumed if
        // both pending values are still set.
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    /**
     * Does nothing when the layout has no seek bar. While the service plays this playlist, the bar
     * is set from the service's duration and position. A -1 from either one shows "0:00". The
     * other branch disables the controls and shows the "no track" text.
     */
    private void updatePlaybackUi() {

        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (audioService != null && thisPlaylist) {
                seekBar.setEnabled(true);
                // Without a track, the bar is still enabled but stays at 0.
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as
                    // getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title is shown yet or it still reads "no
                    // track", so a newer status text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    String timeStr = "0:00";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeStr = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                    int seekMax = audioService.getDuration();
                    timeStr = "0:00";
                    if (seekMax != -1) {
                        timeStr = TimeFormatter.format(seekMax);
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        // Progress is polled every 1000 ms only while playing. progressUpdater
                        // stops posting itself once playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code also fires this
                        // listener, but fromUser is false then.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean thisPlaylist = isPlayingThisPlaylist();
                                if (thisPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                // The time text follows the drag even when the service is playing
                                // another playlist.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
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
                // The blink is stopped and the time text is left visible.
                resetBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when playing and the service
     * is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            int visiblity = showPause ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visiblity);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = showPause ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Resumes a "set as sound" request once storage permission is known. requestCode is the
     * context menu group: 1 ringtone, 2 notification, 3 alarm. The second argument carries the
     * track position taken from the menu item id. Both values are stored in the pending fields
     * first, so a later permission or settings callback can finish the same request.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingTrackType = type;

        // Storage permission is checked before anything else. Until it is granted, the request
        // waits in the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog comes first when the system reports that the user declined
                // before.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the menu group.
                                // onRequestPermissionsResult uses it to pick the sound type again,
                                // and reads the track position from pendingTrackType.
                                ActivityCompat.requestPermissions(Audio629706.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system prompt appears at once, with the menu
                // group as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns here. The request continues from onRequestPermissionsResult, or is dropped.
            return;
        }

        // Maps menu group to sound type. Groups 1 and 2 keep their numbers, but group 3 becomes
        // type 4, because getTypeLabel only accepts 1, 2 and 4.
        switch (requestCode) {
            case 1:
                setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Pending values are reset once the request has run, so a stray later callback cannot
        // repeat it.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout that every findViewById here searches.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type, with the same group mapping as in
        // setTrackAsSoundWithPermission.
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other request codes go to the superclass, and the pending values are still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Both pending values are cleared after every permission result, whether it was granted,
        // denied or handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * The playlist goes to the manager before the save intent is sent, so the manager saves this
     * list.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_PLAYLIST_INTENT, null, this, Audio629706_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio629706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, the service's playlist is taken over when it is the same playlist. The activity
     * then works on the service's instance, so index and shuffle changes are shared. An empty or
     * missing service playlist is filled with the activity's list instead.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef, and every use below checks it for
            // null.
            ServiceBinder binding = (ServiceBinder) service;
            audioService = (AudioService) binding.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed from the service's state before the playlist is compared.
            updatePlaybackUi();

            if (audioService != null) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    AudioService.PlaybackState state = audioService.getState();
                    // A paused track on this playlist starts the time blink right away, because no
                    // STATE_CHANGED broadcast will arrive for a pause that already happened.
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service list is filled with this one, with autoplay off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // From here on, playlist is the service's object, not the one built in
                            // onCreate or by the manager.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // As in refreshAdapter, the requested track starts only when the service is
                    // stopped, or paused on a different playlist. Both flags are cleared so the
                    // start happens only once.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlayback = false;
                    } else if (startPlayback) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                            playTrack(0);
                        }
                        startPlayback = false;
                    }
                }
            }

            // The indicators are redrawn last, after the playlist may have been replaced.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * The cache file names are set again on every connect, so a newly created service uses the
     * same files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binding = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binding.serviceRef.get();
            cacheBound = true;
            // The cache is selected before the refresh file is merged into it.
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeCache(CACHE_REFRESH_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRefresher is dropped along with the connection.
            cacheRefresher = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service is playing, so a single post keeps the bar
     * moving until pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int pos = audioService.getCurrentPosition();
                    // A -1 position is passed to the bar unchanged, and the time text reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws every row on any cache status, download or delete broadcast, so each row's cache
     * state follows the service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // recyclerView is used without a null check, since onCreate sets it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both replace the list and push it to
     * the service and the adapter, and NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Computed before playlist is replaced, so the comparison is against the old list.
                // It is true when the service has no playlist, and false when no service is bound.
                boolean playlistIsCurrent = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        playlistIsCurrent = audioServicePlaylist.isSamePlaylist(playlist);
                    } else {
                        playlistIsCurrent = true;
                    }
                }

                // The modes are read before the replacement, so any fallback in getRepeatMode or
                // getShuffleMode reads the old list, and those modes carry over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through its static getCurrentPlaylist, not
                // through the intent.
                Playlist newPlaylist = Audio629706_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sync runs before refreshAdapter, so any auto-start there
                    // compares against the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the playlist manager right
                    // away.
                    savePlaylist();

                    // playlistIsCurrent can only be true when audioService was non-null above, so
                    // the service is non-null here.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed after the service has the new list.
                    updatePlaybackUi();

                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                        if (isPlayingThisPlaylist) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // If no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // The same replacement as for LOADED, except that the list is not saved again and
                // the progress is hidden.
                boolean playlistIsCurrent = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        playlistIsCurrent = audioServicePlaylist.isSamePlaylist(playlist);
                    } else {
                        playlistIsCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629706_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand back, so the
                // spinner never stays on after an expand finishes.
                hideRefreshProgress();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
            } else if (PLAYLIST_ERROR_BROADCAST.equals(action)) {
                String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @Override
    public void onStart() {
        super.onStart();

        // Read here, so a preference changed while the activity was stopped applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the time between bindService and onServiceConnected, so that a
        // restart in that window does not bind twice. onStop resets both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            String action = CREATE_SERVICE_ACTION;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, through the local broadcast manager. onStop
        // unregisters it and nulls the field so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            playlistManagerFilter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            playlistManagerFilter.addAction(PLAYLIST_SAVED_BROADCAST);
            playlistManagerFilter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            playlistManagerFilter.addAction(PLAYLIST_ERROR_BROADCAST);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (!cacheBound) {
            // Also bound with BIND_AUTO_CREATE, so the cache service is created if needed.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Until the service connects, audioService is null, so this shows the disabled "no track"
        // state.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, unbinds, and removes
     * receivers. It also drops cached views so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio629706_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // cancel(true) allows the running sync's thread to be interrupted.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            // bindRequested is reset together with serviceBound, so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so the refresh spinner is not turned back on by the
        // next onCreateOptionsMenu.
        hideRefreshProgress();
    }

    private void setTrackTitle(String title) {
        // Every title change goes through here, so statusText always holds the text last set.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs off the main thread and brings each cache entry in line with the files on disk and with
     * what the service is playing. It returns whether anything changed, so the list is redrawn
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629706 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            boolean cacheAllowed;
            boolean autoCache;
            boolean isCurrentPlaylist;
            boolean itemIsCurrent;
            CacheItem.CacheState cacheItemState;
            boolean isPlaying;
            boolean needUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability and download permission are read once per run.
                cacheAllowed = NetworkUtils.isStorageAvailable();
                autoCache = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, every row is compared with
                    // AudioItem.empty() instead of the service's item.
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before each row, so a cancelled run stops at the
                        // next one.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String src = item.url;
                        itemIsCurrent = item.isSameTrack(currentItem);
                        // Rows without a cache entry skip straight to the current-track check
                        // below.
                        if (activity.audioCacheService.contains(src)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(src);
                            String hash = cacheItem.fileName;
                            if (cacheItem.downloaded) {
                                // The downloaded flag is cleared when caching is unavailable or
                                // the cached file is gone.
                                if (!(cacheAllowed && activity.isCachedFileAvailable(hash))) {
                                    activity.audioCacheService.setDownloaded(src, false);
                                    needUpdate = true;
                                }
                            } else {
                                // The state says DOWNLOADED but the flag does not. The flag is set
                                // if the file exists, otherwise the state is reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(hash)) {
                                        activity.audioCacheService.setDownloaded(src, true);
                                    } else {
                                        activity.audioCacheService.setState(src, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                            cacheItemState = cacheItem.state;
                            // With auto-download on, queued entries start downloading, except live
                            // streams and non-cacheable items.
                            if (autoCache && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                }
                            } else {
                                isPlaying = cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING;
                                if (isPlaying) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist || !itemIsCurrent) {
                                        activity.audioCacheService.setState(src, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, and PAUSED while paused.
                        if (isCurrentPlaylist) {
                            if (itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(src, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(src, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(src, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files
                    // on disk.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String br = item.url;
                        if (activity.audioCacheService.contains(br)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(br);
                            String hash = cacheItem.fileName;

                            if (cacheItem.downloaded) {
                                if (cacheAllowed && activity.isCachedFileAvailable(hash)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(br, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFileAvailable(hash)) {
                                    activity.audioCacheService.setDownloaded(br, true);
                                } else {
                                    activity.audioCacheService.setState(br, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            // Reached only after one of the two resets above.
                            needUpdate = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returned boxed as the task result, which onPostExecute unboxes.
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needsUpdate = (Boolean)o;
            // Results from a cancelled run are ignored. doInBackground always returns a Boolean,
            // so the unboxing below cannot hit null.
            if (!isCancelled()) {
                if (needsUpdate) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is not playing this playlist, so another
     * playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
                switch (audioServiceState) {
                    case Preparing:
                        // Preparing shows the pause button and a zeroed position with the new
                        // now-playing text.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole UI, which also restarts the 1000 ms progress
                        // polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        // Paused starts the blink that toggles the current-time text.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // After a stop, the title is blanked unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0.
                    int pos = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows "no track". A stopped service blanks the text
                // instead, unless the title already reads "no track".
                if (text != null) {
                    if (text.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                // For example, "Song" arriving while the service is stopped becomes an empty
                // title, unless the title already reads no_track.
                setTrackTitle(text);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title text, and a missing message leaves
                // the title as it is.
                String error = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

}
