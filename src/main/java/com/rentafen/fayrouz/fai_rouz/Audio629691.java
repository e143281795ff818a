/*
 * Shows a playlist of audio tracks in a RecyclerView under a player bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and drives playback by binding to AudioService
 * and sending it action intents. The playlist is either built at once from resource arrays or,
 * when it is expandable, requested from the playlist manager service, whose local broadcasts later
 * hand over the loaded or expanded copy. The activity and the service share state through the
 * Playlist object: when isPlaylistPlaying finds both hold the same playlist, the controls go to
 * the service; otherwise previous and next only move the local current index. Services are bound
 * and receivers registered in onStart, and both are undone in onStop; the cache service is bound
 * next to the player for downloads and per-track cache state. Ringtone, notification and alarm
 * items first pass a write-settings step and a storage-permission step, then start
 * SetRingtoneService.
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

public class Audio629691 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so every instance shares one helper; in this class it is used only by
   * isParentReachable.
   */
  private static AndromoActivity.ActivityHelper sAdHelper = new AndromoActivity.ActivityHelper();
  private static boolean enabled = true;
  /**
   * Set by onToolbarSwatchReady and used as the background colour of the music controls.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is saved across recreation, and refreshPlayerUi and the
   * stop handling compare it with the no_track string to decide whether the title may be
   * overwritten.
   */
  private String statusText;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService audioCacheService;
  /**
   * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Guards bindService and unbindService for the cache connection; set on connect, cleared on
   * disconnect and in onStop.
   */
  private boolean cacheServiceBound;

  /**
   * Root view of the track info dialog; kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, saved only while the dialog is showing and applied
   * when the description is displayed again.
   */
  int trackInfoScrollY;
  /**
   * Values shown by the track info dialog (id 2). They are filled by showTrackInfo and saved and
   * restored across recreation, so a reopened dialog shows the same text without fetching again.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info is being fetched behind the progress dialog (id 3). It is saved in
   * onSaveInstanceState, so a recreated activity that shows dialog 3 again restarts the fetch for
   * the same item.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared by isNewHtml; a live stream whose URL equals it skips the stream-info fetch and
   * shows only its name. volatile makes a write from any thread visible to the others.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources need the playlist manager, which also decides whether the
   * playlist is saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch not opened from the notification; the first place that starts
   * track 0 clears it, so playback is started at most once.
   */
  private boolean autoPlayOnStart;
  /**
   * Set when a non-configuration instance is retained and cleared again in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner is requested before the options menu exists; onCreateOptionsMenu
   * starts the spinner once refreshMenuItem is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it is true only for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog should be shown; both ways of dismissing the dialog clear it,
   * and it is saved so the dialog contents survive recreation.
   */
  boolean showingTrackInfo;

  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader cacheConnectionHelper;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
   */
  int appNameResId = -1;

  /**
   * Sound request waiting for a permission: type 1, 2 or 3 means ringtone, notification or alarm,
   * and the track index is a playlist position. -1 in both means nothing is pending. The type is
   * also passed as the permission request code, which lets onRequestPermissionsResult map the
   * answer back.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused by showToast.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyThemeColors during onCreate before any icon is tinted with
   * them.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true once onServiceConnected ran; bindPending stops onStart from binding again
   * while a bind is already in flight. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blinking current-time label; flipped on every blink tick.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on that thread; showTrackInfo and the
   * info-fetch error paths use it to reach the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at creation; -1 when no display was available.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
   * onServiceConnected or refreshAdapter runs first with a bound service and a playlist consumes
   * it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Player connection. On connect it takes the service instance, redraws the player bar, then
   * makes the activity and the service agree on one playlist and may start playback.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is reached through the binder's stored reference; the code below checks
      // audioService for null before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      // Set before refreshPlayerUi; playTrackAt reads this flag to decide whether it still has to
      // bind.
      serviceBound = true;
      refreshPlayerUi();

      // If the service holds this playlist and is paused, the current time starts blinking right
      // away instead of waiting for the next state broadcast.
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
        startTitleBlink();

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service that already has tracks keeps its own playlist unless it is this one, so
        // playback of another playlist is not disturbed; a service with no or an empty playlist is
        // given the activity's playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Take over the service's copy of the same playlist
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // The activity adopts the service's object so both share one current index and state,
            // and the adapter is pointed at that same object.
            playlist = servicePlaylist;
            // The same reset of startIndex and autoplay is done at every place the activity hands
            // a playlist to the service.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the intent wins over the default start at track 0. Both flags are
        // cleared so refreshAdapter does not start playback a second time. As in refreshAdapter,
        // playback starts only when the service is stopped, or paused on another playlist.
        boolean canAutoPlay = (!playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.isPaused()) || audioService.isStopped();
        // Example: a service stopped on any playlist gives canAutoPlay true and the intent track
        // starts; a service paused on this same playlist gives false and nothing starts, yet the
        // flags are still cleared.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
            playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          if (canAutoPlay)
            playTrackAt(0);
          autoPlayOnStart = false;
        }
      }

      // Done after binding because getShuffleMode and getRepeatMode can fall back to the service's
      // modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Cache connection; it is bound in onStart when not yet bound and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is selected first, then this activity's own cache file is merged
      // into it; both calls need the service that was just obtained.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio629691_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The playlist loader helper is dropped together with the connection.
      cacheConnectionHelper = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkController titleBlinker = new BlinkController(new Runnable()
  {
    // Each tick applies the current phase and then inverts it; titleBlinkVisible starts false, so
    // the first tick hides the label and the second shows it again.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (titleBlinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and the current-time label once a second. It reposts itself only while the
   * service reports playing, so the loop ends by itself on pause or stop, and it also stops once
   * onStop has set seekBar to null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null && seekBar != null)
      {
        int currentValue = audioService.getCurrentPosition();
        seekBar.setProgress(currentValue);
        // A position of -1 is shown as "0:00" rather than formatted.
        if (currentValue != -1)
          setCurrentTimeText(TimeFormatter.format(currentValue));
        else
          setCurrentTimeText("0:00");

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A default colour of -1 means no swatch colour, so the control background stays as it was; the
   * title colour is passed on, where -1 means "use the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int titleTextColor)
  {
    if (defaultColor != -1)
    {
      toolbarColor = defaultColor;
      LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(titleTextColor);
  }

  /**
   * Works out activeColor and inactiveColor and tints the player bar: play, pause, previous, next
   * and the three text views take the active colour, while shuffle and repeat start with the
   * inactive one until their update methods tint them for the current mode.
   */
  private void applyThemeColors(int titleTextColor)
  {
    // With -1 the active colour is the primary colour of the toolbar theme; when that theme
    // attribute is missing, activeColor keeps its previous value.
    if (titleTextColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
      }
    }
    else
      activeColor = titleTextColor;

    // Without a toolbar theme the inactive colour equals the active one, so shuffle and repeat
    // look the same whether on or off.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
    }

    ImageView playIcon = (ImageView)this.findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(activeColor);

    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(activeColor);

    ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(activeColor);
  }

  /**
   * Empty override; the superclass version is not called.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared static helper with the "material" key whether the parent can be reached.
    return sAdHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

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
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
  }

  /**
   * Saves the dialog and refresh state; onCreate reads the same keys back, so a key renamed here
   * must be renamed there too.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

    // The key spelling "LastBad7Html" has to match the one read in onCreate.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live dialog only while it is shown; otherwise the last
    // known offset is not saved.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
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
    // These flags let a recreated activity keep its refresh spinner and refresh menu item while
    // the playlist manager is still working.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that the instance is being retained for a configuration change; onPause resets the
    // flag.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Sets up the views, restores dialog and refresh state, reads the intent's autoplay extras, then
   * either asks the playlist manager for the playlist or builds it from resources, and finally
   * loads the ad and applies theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio629691_activity_title);

    // The music controls are a ViewStub inflated with the controls layout; NO_ID keeps the id the
    // inflated layout root already has, and a failed inflate hides the stub.
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicStub != null)
    {
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(View.NO_ID);
      if (musicStub.inflate() == null)
        musicStub.setVisibility(View.GONE);
    }

    // The play and pause buttons are kept in fields because updatePlayPauseButtons switches their
    // visibility on every state change.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // recyclerView is dereferenced without a null check here and in many handlers, so the layout
    // has to contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1)
      appNameResId = AppInfo.getAppNameResId(this);

    // gettingTrackInfo becomes true when the info dialog was showing or a fetch was pending; it
    // forces a fresh playlist load below instead of a saved copy.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
        gettingTrackInfo = true;

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved status text is put straight back into the player bar title.
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent activityIntent = this.getIntent();
    boolean fromNotification = false;
    if (activityIntent != null)
    {
      // Read even when restoring, so a recreated activity still sees the track requested by its
      // intent.
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
    }

    // Example: a fresh launch from the launcher sets autoPlayOnStart; a launch from the
    // notification or any recreation does not, so playback the user left is not restarted.
    if (savedInstanceState == null && !fromNotification)
      autoPlayOnStart = true;
    else
      autoPlayOnStart = false;

    // Check if the playlist manager is currently working on the playlist
    if (! Audio629691_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Only when the manager is idle does the activity decide how to get the playlist; a busy
      // manager will send its result by broadcast anyway.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio629691_track_types, R.array.Audio629691_track_files);
      if (playlistExpandable)
      {
        // Expandable playlists get the refresh menu item, and the saved copy is requested with a
        // maximum age.
        needRefreshAction = true;
        // Load the saved playlist; while track info is being shown any saved copy is too old
        long maxAgeMilliseconds;
        if (!showingTrackInfo && !gettingTrackInfo)
          maxAgeMilliseconds = 1000 * 60 * 60 * 24;
        else
          maxAgeMilliseconds = 0;
        requestPlaylistLoad(maxAgeMilliseconds);
      }
      else
      {
        // Build the playlist directly from the bundled resources
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio629691/playlist_22";

        playlistExpander = playlistExpander.withResources(this, R.array.Audio629691_track_files, R.array.Audio629691_track_titles, R.array.Audio629691_track_descriptions, R.array.Audio629691_track_types);
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;

        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        playlist = playlistExpander.build();
        refreshAdapter();
      }
    }
    else
    {
      // The playlist is being loaded or expanded
      if (savedInstanceState == null)
      {
        // Only on a fresh start are the flags computed here; on recreation the saved values
        // restored above stay.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio629691_track_types, R.array.Audio629691_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Show the refresh progress if it is being expanded
      if (Audio629691_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }

    // Hardware volume keys control the media volume
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad is loaded into its layout; onDelayedAdLoad repeats this later.
    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, linearLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // Theme colours are applied once here; onToolbarSwatchReady may apply them again later with
    // the swatch's title colour.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows the collected track info, and dialog 3 is the indeterminate progress shown
   * while that info is fetched; other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case 2: // Show track info dialog
      {
        LayoutInflater factory = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        AlertDialog dialogBuilder = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              // Both OK and cancel clear showingTrackInfo, so the dialog state is not saved for
              // recreation after the user closed it.
              public void onClick(DialogInterface dialog, int whichButton)
              {
                Audio629691.this.showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialog)
              {
                Audio629691.this.showingTrackInfo = false;
              }
            })
          .create();

        dialog = dialogBuilder;
      }
      break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        // Cancelling interrupts the running fetch, forgets the pending item so recreation does not
        // restart it, and removes the managed dialog instance. With no task running, nothing is
        // cleared.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true); // Interrupt if necessary
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
              }
            }
          }
        );
      }
      break;
      default:
      {
        dialog = super.onCreateDialog(id);
      }
      break;
    }

    return dialog;
  }

  /**
   * Runs every time dialog 2 or 3 is shown, also when the system shows it again after recreation;
   * for 2 it fills the views, for 3 it starts the fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
      {
        // Display the track info
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            // An empty or null title falls back to the "no title" string instead of leaving the
            // view blank.
            if (trackTitle != null && trackTitle.length() > 0)
              titleView.setText(trackTitle);
            else
              titleView.setText(getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0)
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
              artistView.setText(trackArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (artistView != null)
              artistView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0)
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (albumView != null)
            {
              albumView.setText(trackAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (albumView != null)
              albumView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0)
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (yearView != null)
            {
              yearView.setText(trackYear);
              yearView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (yearView != null)
              yearView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null)
            {
              shoutcastView.setText(trackShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null)
            {
              descriptionView.setText(trackDescription);
              descriptionView.setVisibility(View.VISIBLE);

              // The saved scroll offset is applied in a posted runnable, after the dialog content
              // has been laid out, so a restored dialog reopens at the same place.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(View.GONE);
          }
        }
      }
      break;

      case 3:
      {
        // The fetch starts as the progress dialog is prepared, so a dialog restored after
        // recreation resumes fetching for the saved pending item.
        final AudioItem pendingItem = pendingTrackInfoItem;
        if (pendingItem != null)
        {
          if (pendingItem.type.isLiveStream())
          {
            // Live streams fetch stream info only when their URL differs from lastBadHtml.
            if (isNewHtml(pendingItem.url))
            {
              // Start retrieving the stream info in a background thread
              pendingTrackInfoItem = pendingItem;
              // The listener gets the activity and the item so the result can be reported for this
              // track.
              StreamInfoTask2.DownloadListener infoTaskListener = new Audio629691TrackDownloadListener(this, pendingItem);

              StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(infoTaskListener);
              trackInfoTask = streamInfoTask2;
              streamInfoTask2.execute(pendingItem.url);
            }
            else
            {
              // The stream info page is known to be bad; display only the stream name
              showTrackInfo(pendingItem, ShoutcastMetadata.empty());
            }
          }
          else
          {
            pendingTrackInfoItem = pendingItem;

            // Non-stream items read their tags: bundled assets through a file descriptor, other
            // URLs through StreamInfoTask.
            final TrackInfoCallback infoTaskListener = new Audio629691TrackInfoLoadedCallback(this, pendingItem);

            if (pendingItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
              trackInfoTask = assetInfoTask;
              try
              {
                String path = pendingItem.url;
                // Asset paths are relative to the playlist folder. Example: folder "music" and url
                // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                String audioFolder = playlist != null ? playlist.folder : null;
                if (audioFolder != null && !"".equals(audioFolder))
                  path = audioFolder + "/" + path;
                // openFd throws IOException when the asset is missing or cannot be opened as a
                // descriptor, such as a compressed asset.
                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(path);
                assetInfoTask.execute(assetFileDescriptor);
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, the info shows what the item itself holds
                e.printStackTrace();
                // The fetch state is cleared so a later recreation does not retry, and the info is
                // shown from the item's own fields instead.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null)
                {
                  // Posted so it runs after onPrepareDialog has returned.
                  handler.post(new Audio629691ShowTrackInfoRunnable(this, pendingItem));
                }
              }
            } else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(infoTaskListener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(pendingItem.url);
            }
          }
        } else {
          if (handler != null)
          {
            // This will force the dialog to exit
            handler.post(new Audio629691TrackInfoErrorRunnable(this));
          }
        }
      }
      break;
    }
  }

  /**
   * Builds the options menu: the share item is pinned to the toolbar or removed, and the refresh
   * item is kept only for expandable playlists, with its reference stored so startRefreshProgress
   * can put a spinner in it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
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
      menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that refreshMenuItem is set.
      if (startProgressWhenReady)
        startRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio629691_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Checks the sub-menu radio item that matches the current modes. Example: SHUFFLE checks
   * shuffle_mode_on; a repeat mode other than ONE_TRACK or ALL_TRACKS leaves repeat_mode_off
   * checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    int itemId;

    // Check the item of the current shuffle mode
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null)
    {
      SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeSubMenu != null)
      {
        itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = shuffleModeSubMenu.findItem(itemId);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    // Check the item of the current repeat mode
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null)
    {
      SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubMenu != null)
      {
        itemId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
          case ONE_TRACK:
          {
            itemId = R.id.repeat_mode_single;
          }
          break;

          case ALL_TRACKS:
          {
            itemId = R.id.repeat_mode_all;
          }
          break;
        }

        MenuItem menuItem = repeatModeSubMenu.findItem(itemId);
        if (menuItem != null)
          menuItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Context menu items carry the action code as their group id and the track position as their
   * item id, as set up in onCreateTrackContextMenu; handled groups return true and the rest go to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean menuItemSelected = true;

    int itemId = item.getItemId();
    // Item id -1 carries no track position, so the superclass handles it.
    if (itemId == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      // The three sound actions share one flow: when system settings can be written, go straight
      // to the storage permission step; otherwise ask for write-settings access first, and
      // onActivityResult continues.
      case 1:   // Ringtone
      {
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
            requestSetSoundPermission(1, itemId);
          else
            requestWriteSettingsAndSet(1, itemId);
        }
      }
      break;

      case 2:   // Notification sound
      {
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
            requestSetSoundPermission(2, itemId);
          else
            requestWriteSettingsAndSet(2, itemId);
        }
      }
      break;

      case 3:   // Alarm sound
      {
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
            requestSetSoundPermission(3, itemId);
          else
            requestWriteSettingsAndSet(3, itemId);
        }
      }
      break;

      case 4:   // Share track
      {
        if (shareTrackEnabled)
        {
          Intent sendIntent = null;
          // Sharing needs a playlist and a valid item; each missing piece is reported by a toast
          // and nothing is sent.
          if (playlist != null)
          {
            AudioItem item2 = playlist.getItem(itemId);
            if (item2 != null)
            {
              // Default share text
              String shareText = formatNowPlaying(item2);
              if (shareText.length() == 0)
              {
                String trackName = AppInfo.getAppName(this, appNameResId);
                shareText = getString(R.string.listening_to, trackName);
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (sendIntent != null)
            startActivity(sendIntent);
        }
      }
      break;

      case 6:   // Track info
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(itemId);
          if (item2 != null)
          {
            pendingTrackInfoItem = item2;
            showDialog(3);
          }
        }
      }
      break;

      // Download-and-play: for a cacheable non-stream item, a play intent for AudioService is
      // wrapped in a PendingIntent and handed to the cache service, so the track starts once the
      // download is done.
      case 11:   // Download and play
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            if (audioItem.isCacheable() && ! audioItem.type.isLiveStream())
            {
              // Each PendingIntent gets a new request code from RequestCodes.next(), which keeps
              // it from matching and reusing an earlier PendingIntent with an equal intent.
              int positionRequestCode = RequestCodes.next();

              Playlist audioFolder = playlist;
              String currentTrackName = audioItem.title;

              Intent playNowIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null,
                  this, AudioService.class);
              playNowIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
              // Player type 0 is the same value playTrack and onStart send.
              playNowIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
              if (audioFolder != null)
                playNowIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", audioFolder.id);
              playNowIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629691_PlaylistManager.getActionPrefix());
              if (currentTrackName != null && !currentTrackName.isEmpty())
                playNowIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", currentTrackName);
              // A service PendingIntent for the playlist manager's load of the saved playlist file
              // travels inside the play intent.
              Intent loadIntent = Audio629691_PlaylistManager.createLoadIntent(this, "Audio629691_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                  loadIntent, 0);
              playNowIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

              PendingIntent positionBroadcast = PendingIntent.getService(this, positionRequestCode, playNowIntent, 0);
              if (positionBroadcast != null)
              {
                // With the cache service bound it is called directly; otherwise a DOWNLOAD intent
                // carrying the same URL, autoplay flag and play PendingIntent starts it.
                if (audioCacheService != null)
                  audioCacheService.download(audioItem.url, false, true, positionBroadcast);
                else
                {
                  // The cache service is not bound. Get it to start the service anyway.
                  Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                  cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", positionBroadcast);
                  startService(cacheIntent);
                }

                // Both calls only compute their values; the results are not used.
                getEventName();
                getActivityTitleForAnalytics();
              }
              else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;

      // Queues a download without playback: the bound service is called directly, otherwise the
      // service is started with AUTOPLAY false.
      case 12:   // Start caching
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(itemId);
          if (item2 != null)
          {
            if (item2.isCacheable() && !item2.type.isLiveStream())
            {
              if (audioCacheService != null)
                audioCacheService.startDownload(item2.url);
              else
              {
                // The cache service is not bound. Get it to start the service anyway.
                Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item2.url);
                cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }
      }
      break;

      // Cancelling needs a bound cache service; with it unbound nothing happens.
      case 13:   // Cancel caching
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem item2 = playlist.getItem(itemId);
          if (item2 != null)
            audioCacheService.cancelDownload(item2.url);
        }
      }
      break;

      // Groups 14 and 15 both play the track at the chosen position.
      case 14:   // Play the selected track
      case 15:
      {
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      // Pause and stop act only when the service is playing this playlist and the chosen row is
      // its current track; other rows are ignored.
      case 16:   // Pause
      {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          if (playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(newIntent);
          }
        }
      }
      break;

      case 17:   // Stop
      {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          if (playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(newIntent);
          }
        }
      }
      break;

      // Resets the saved playback position of a track. For the current track of this playlist in
      // the service the player also seeks to 0; for any other track only the cache record's
      // progress is zeroed, which needs a bound cache service. Rows are redrawn only when
      // something changed.
      case 18:   // Reset the saved position
      {
        boolean adapterChanged = false;
        if (audioService != null && playlist != null)
        {
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlaying && playlist.isCurrentIndex(itemId))
          {
            // Rewind the current track
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUrl(itemId), 0);
            adapterChanged = true;
          } else {
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUrl(itemId), 0);
              adapterChanged = true;
            }
          }

          if (adapterChanged)
          {
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null)
              recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
      break;

      // Removes the track's file from the cache, directly when bound or through a DELETE intent
      // that starts the service.
      case 19:   // Remove from cache
      {
        if (playlist != null)
        {
          AudioItem item3 = playlist.getItem(itemId);
          if (item3 != null)
          {
            if (audioCacheService == null)
            {
              // The cache service is not bound. Get it to start the service anyway.
              Intent cacheIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item3.url);
              startService(cacheIntent);
            }
            else
              audioCacheService.deleteFromCache(item3.url);
          }
        }
      }
      break;

      // An unknown group is passed to the superclass.
      default:
      {
        menuItemSelected = false;
      }
    }

    if (menuItemSelected)
      return true;

    return super.onContextItemSelected(item);
  }

  /**
   * True only when external storage state is MEDIA_MOUNTED; a read-only mount counts as not
   * mounted.
   */
  private static boolean isExternalStorageMounted()
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      return true;
    else
      return false;
  }

  /**
   * Takes a RingtoneManager type; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String soundTypeName;
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundTypeName;
  }

  /**
   * Reports telephony unless a TelephonyManager exists and its phone type is NONE, as on a
   * Wi-Fi-only device; a missing manager counts as having telephony. Used to hide and refuse the
   * ringtone action.
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;

    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null)
    {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        hasTelephony = false;
    }

    return hasTelephony;
  }

  /**
   * Second step of setting a sound. It records the request, then either shows a rationale dialog,
   * asks for WRITE_EXTERNAL_STORAGE directly, or, when the permission is held, starts the
   * set-sound service at once and clears the pending values.
   */
  private void requestSetSoundPermission(int type, int pendingTrackIndex)
  {
    pendingPermissionType = type;
    pendingPermissionTrack = pendingTrackIndex;

    // The write external storage permission is needed to save ringtones, notification sounds, etc.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation first; the permission is requested if the user agrees

        DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
              {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
              break;

              case DialogInterface.BUTTON_POSITIVE:
              {
                // The request code is read from pendingPermissionType when the button is tapped,
                // so it is the type recorded at the start of this call.
                ActivityCompat.requestPermissions(Audio629691.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
              }
              break;

              default:
              {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            }
          }
        };

        android.content.DialogInterface.OnCancelListener onCancelListener = new android.content.DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };

        String messageText = getString(R.string.file_save_permission_request);
        showConfirmDialog(messageText, alertDialogListener, onCancelListener);
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
      }
    }
    else
    {
      // The WRITE_EXTERNAL_STORAGE permission is granted
      switch (type)
      {
        case 1:   // Set the selected item as a ringtone
        case 2:   // Set the selected item as the notification sound
        case 3:   // Set the selected item as the alarm sound
        {
          // Maps menu types to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
          // TYPE_NOTIFICATION, 3 to TYPE_ALARM.
          int soundType = 0;
          switch (type)
          {
            case 1:   // Set the selected item as a ringtone
            {
              soundType = RingtoneManager.TYPE_RINGTONE;
            }
            break;

            case 2:   // Set the selected item as the notification sound
            {
              soundType = RingtoneManager.TYPE_NOTIFICATION;
            }
            break;

            case 3:   // Set the selected item as the alarm sound
            {
              soundType = RingtoneManager.TYPE_ALARM;
            }
            break;
          }

          startSetSoundService(pendingTrackIndex, soundType);
        }
        break;

        default:      // Unrecognized type
        {
        }
        break;
      }

      // Only this granted branch clears the pending values itself; in the other branches the
      // dialog listeners or the permission result clear them.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument; dismissing the
   * dialog without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Maps request codes 1, 2 and 3 to ringtone, notification and alarm and starts the set-sound
   * service only when the first result is granted. The pending values are cleared after every
   * answer, even for codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] grantResultArray)
  {
    int selectedTrackIndex;
    switch (requestCode)
    {
      case 1:   // Set ringtone
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResultArray.length > 0 && grantResultArray[0] == PackageManager.PERMISSION_GRANTED)
        {
          selectedTrackIndex = pendingPermissionTrack;
          startSetSoundService(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2:   // Set notification sound
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResultArray.length > 0 && grantResultArray[0] == PackageManager.PERMISSION_GRANTED)
        {
          selectedTrackIndex = pendingPermissionTrack;
          startSetSoundService(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3:   // Set alarm sound
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResultArray.length > 0 && grantResultArray[0] == PackageManager.PERMISSION_GRANTED)
        {
          selectedTrackIndex = pendingPermissionTrack;
          startSetSoundService(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissionArray, grantResultArray);
      }
      break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
   * always true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    else
      return true;
  }

  /**
   * First step when settings cannot be written: a confirm dialog that, on OK, opens the system
   * screen for managing this app's write-settings access with request code 50. Cancelling either
   * way clears the pending request.
   */
  private void requestWriteSettingsAndSet(int type, int selectedTrackIndex)
  {
    pendingPermissionType = type;
    pendingPermissionTrack = selectedTrackIndex;

    DialogInterface.OnClickListener alertDialogListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
          break;

          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.rentafen.fayrouz.fai_rouz"));
            startActivityForResult(intent, 50);
          }
          break;

          default:
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        }
      }
    };

    android.content.DialogInterface.OnCancelListener onCancelListener = new android.content.DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };

    String messageText = getString(R.string.write_settings_permission_request);
    showConfirmDialog(messageText, alertDialogListener, onCancelListener);
  }

  /**
   * Request code 50 is the write-settings screen. Its result code is not used; canWriteSettings is
   * checked again, and if access was granted the pending request moves on to the
   * storage-permission step.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (! canWriteSettings())
      {
        // The user did not grant the permission
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
      else
      {
        // Permission to change settings was granted; proceed with setting the sound
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
        {
          requestSetSoundPermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Last step of setting a sound. Each failing precondition shows its own toast: storage not
   * mounted, no playlist, invalid index, a live stream, or a ringtone request on a device without
   * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the
   * RingtoneManager type.
   */
  private void startSetSoundService(int index, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);

        if (item != null)
        {
          if (!item.type.isLiveStream())
          {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(Audio629691.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent newIntent = new Intent(this, com.rentafen.fayrouz.fai_rouz.SetRingtoneService.class);
              newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
              newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
              startService(newIntent);
            }
          }
          else
          {
            // getSoundTypeName throws for any type other than the three RingtoneManager types;
            // every caller here passes one of them.
            Toast.makeText(Audio629691.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(Audio629691.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio629691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(Audio629691.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Routes player-bar clicks by view id; clicks on other views are ignored.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.play:
          playTrack();
          break;

        case R.id.pause:
          pauseTrack();
          break;

        case R.id.stop:
          stopTrack();
          break;

        case R.id.prev:
          prevTrack();
          break;

        case R.id.next:
          nextTrack();
          break;

        case R.id.indicator_shuffle:
          shuffle();
          break;

        case R.id.indicator_repeat:
          repeat();
          break;
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only when the caller says playing and the
   * service holds this playlist, play in every other case.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean isPlaying = false;
    if (playing && isPlaylistPlaying())
      isPlaying = true;

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Hands the activity's playlist to the service and sends a play action for the playlist's
   * current index, or index 0 without a playlist; nothing happens until the service is bound.
   */
  private void playTrack()
  {
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      int trackIndex = 0;
      if (playlist != null)
        trackIndex = playlist.getCurrentIndex();    // Play the current track
      newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
      newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
      startService(newIntent);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  private void pauseTrack()
  {
    if (audioService != null)
    {
      Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(newIntent);
    }
  }

  private void stopTrack()
  {
    if (audioService != null)
    {
      Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(newIntent);
    }
  }

  /**
   * When the service plays this playlist it skips forward itself; otherwise only the local
   * playlist advances and the rows are redrawn so the highlighted track moves. audioService is
   * read only on the first path, where isPlaylistPlaying has already found it non-null.
   */
  private void nextTrack()
  {
    if (isPlaylistPlaying())
    {
      Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
      startService(newIntent);
    }
    else
    {
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
        if (adapter2 != null)
          adapter2.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(Audio629691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Same split as nextTrack, moving back one track.
   */
  private void prevTrack()
  {
    if (isPlaylistPlaying())
    {
      Intent newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
      startService(newIntent);
    }
    else
    {
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
        if (adapter2 != null)
          adapter2.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(Audio629691.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to SEQUENTIAL.
   */
  private void shuffle()
  {
    Playlist.ShuffleMode shuffleMode = getShuffleMode();

    String message;

    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
    {
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      message = getString(R.string.audio_shuffle_is_on);
    }
    else
    {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      message = getString(R.string.audio_shuffle_is_off);
    }

    setShuffleMode(shuffleMode, message);
  }

  /**
   * Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
   */
  private void repeat()
  {
    Playlist.RepeatMode repeatMode = getRepeatMode();
    String message;

    switch (repeatMode)
    {
      case OFF:
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        message = getString(R.string.repeating_current_song);
        setRepeatMode(repeatMode, message);
      }
      break;

      case ONE_TRACK:
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        message = getString(R.string.repeating_all_songs);
        setRepeatMode(repeatMode, message);
      }
      break;

      case ALL_TRACKS:
      {
        repeatMode = Playlist.RepeatMode.OFF;
        message = getString(R.string.repeat_is_off);
        setRepeatMode(repeatMode, message);
      }
      break;
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only takes the active tint; the other modes reset the
   * shuffle drawable and the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SHUFFLE:
        {
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default:
        {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  /**
   * Stores the mode in the activity's playlist and in the service's playlist, reshuffling each for
   * SHUFFLE, then updates the icon, saves the mode and shows the message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Save it in the current playlist (if it has one)
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Save it in the service playlist (if it has one)
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;

      // Shuffle it too unless it already has the order of the current playlist
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }

    updateShuffleIcon(shuffleMode);

    // Save the shuffle mode
    SharedPreferences audioPrefs = getAudioPrefs();
    if (audioPrefs != null)
    {
      SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
      if (audioPrefsEditor != null)
      {
        // Saved under "PLAYLIST_MODE"; loadShuffleMode reads this value first, so the preference
        // wins over the modes stored in either playlist.
        audioPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        audioPrefsEditor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ONE_TRACK:
        {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ALL_TRACKS:
        {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default:
        {
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  /**
   * One Toast is reused and only its text changes, so quick repeated taps update the message shown
   * instead of queueing a new toast for each.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(Audio629691.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Mirrors setShuffleMode for repeat: the service, the local playlist, the icon and the
   * "REPEAT_MODE" preference all get the new mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // Update the service
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    // Update the playlist
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    // Update the icon
    updateRepeatIcon(repeatMode);

    // Save the repeat mode
    SharedPreferences audioPrefs = getAudioPrefs();
    if (audioPrefs != null)
    {
      SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
      if (audioPrefsEditor != null)
      {
        audioPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
        audioPrefsEditor.commit();
      }
    }

    // Show confirmation
    if (message != null &&  message.length() > 0)
      showToast(message);
  }

  /**
   * Binds the player service unless bound or already binding, registers the four local receivers
   * once each, binds the cache service, and redraws the player bar. Until onServiceConnected runs,
   * that redraw shows the no-track state.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    if (! serviceBound && !bindPending)
    {
      bindPending = true;

      Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, Audio629691.this, AudioService.class);
      startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
      // bindService only binds; the START action is not delivered to the service as a start
      // command.
      this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver field is null only after onStop has unregistered it, so a repeated onStart
    // does not register the same receiver twice.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    if (!cacheServiceBound)
      this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the cache sync, unbinds both services and unregisters every receiver.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Save the playlist (if necessary)
    if (playlistExpandable && ! Audio629691_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // Dropping the view references makes the next redraw look them up again; with seekBar null the
    // progress loop also stops at its next tick.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady, so no spinner is started after the activity comes back.
    stopRefreshProgress();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The scroll position is saved on every pause so restoreListPosition can return to it after a
    // reload.
    saveListPosition();

    retainingInstance = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onDestroy()
  {
    // The info fetch is cancelled with interruption so it does not report to a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // An expandable playlist is brought back in line with what the manager did while the activity
    // was stopped: a status of EXPANDED asks for a new expansion, and SAVED loads the saved copy
    // if it is at most a day old.
    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio629691_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
        requestPlaylistLoad(1000 * 60 * 60 * 24);
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Shuffle items return false even after changing the mode, so the superclass also sees them;
   * repeat items are handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean menuItemSelected = true;

    // Handle item selection
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;

      case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        menuItemSelected = false;
      }
      break;

      case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        menuItemSelected = false;
      }
      break;

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
          menuItemSelected = false;
      }
      break;

      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
          menuItemSelected = false;
      }
      break;

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
          menuItemSelected = false;
      }
      break;

      // The share text prefers the service's now-playing text, unless it equals the no_track
      // string, and appends the URL of a remote item. Example: now-playing "T" from a remote item
      // gives the "listening to" text for T, a space, then the item's URL.
      case R.id.share:
      {
        // Default share text
        String shareText = "";

        if (audioService != null && audioService.hasTrack())
        {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
            shareText = getString(R.string.listening_to, nowPlayingText);

          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null)
          {
            if (playingItem.isRemote())
            {
              if (shareText.length() > 0)
                shareText += " ";
              shareText += playingItem.url;
            }
          }
        }
        else
        {
          // Without a track in the service, the playlist's current item is described instead, when
          // there is one.
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            shareText = formatNowPlaying(playlist.getCurrentItem());
          }
        }

        // With nothing to describe, the app's name is shared as what is being listened to.
        if (shareText.length() == 0)
        {
          String trackName = AppInfo.getAppName(this, appNameResId);
          shareText = getString(R.string.listening_to, trackName);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
      }
      break;

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(newIntent);
        }
      }
      break;

      case R.id.refresh:
      {
        // Refresh the playlist
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      default:
      {
        menuItemSelected = false;
      }
      break;
    }

    return (menuItemSelected ? true : super.onOptionsItemSelected(item));
  }

  /**
   * The mode preferences live in one named file shared by any activity that uses this name, unlike
   * the per-activity file used for the list position.
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The playlist and service fallbacks apply only when loadRepeatMode returns null, which happens
   * only without preferences; an unset preference already yields OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null)
    {
      // Attempt to get it from the playlist
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else
      {
        // Attempt to get it from the service
        if (audioService != null)
          repeatMode = audioService.getRepeatMode();
        else
        {
          // Default to "no repeat"
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null)
    {
      // Attempt to get it from the playlist
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else
      {
        // Attempt to get it from the service
        if (audioService != null)
          shuffleMode = audioService.getShuffleMode();
        else
        {
          // Default to sequential
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences audioPrefs = getAudioPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (audioPrefs != null)
    {
      String repeatModeName = audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
      // name.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences audioPrefs = getAudioPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (audioPrefs != null)
    {
      String shuffleModeName = audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }
    return shuffleMode;
  }

  /**
   * Scrolls to the first fully visible row saved by saveListPosition, or row 0 when nothing was
   * saved.
   */
  private void restoreListPosition()
  {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row in the activity's own preferences, together with the
   * playlist's player state and current index when there is a playlist.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // When no row is fully visible, 0 is stored.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION)
        firstVisibleItem = 0;

      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to build the playlist from the resource arrays and save it
   * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
   * spinner.
   */
  private void expandPlaylist()
  {
    Intent newIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio629691_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.path = "Audio629691/playlist_22";
    Playlist.LoadMode loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.loadMode = loadMode;

    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    // Keep the same shuffle mode
    playlistExpander.shuffleMode = shuffleMode;

    Playlist.RepeatMode repeatMode = getRepeatMode();
    // Keep the existing repeat setting
    playlistExpander.repeatMode = repeatMode;

    // Remember which Activity requested the expansion
    playlistExpander.ownerClassName = this.getClass().getName();

    // The template playlist, with the current modes and this class as owner, is placed in the
    // manager before the service is started so the service finds it.
    Playlist newPlaylist = playlistExpander.build();
    Audio629691_PlaylistManager.setCurrentPlaylist(newPlaylist);

    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629691_track_files);
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629691_track_titles);
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629691_track_descriptions);
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629691_track_types);
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629691_playlist.json");
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(newIntent);
    // Show progress until the playlist manager service has expanded the playlist
    startRefreshProgress();
  }

  /**
   * Puts a progress bar into the refresh item; when the menu does not exist yet, the request is
   * kept in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshProgress()
  {
    boolean shouldTryAgainLater;

    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      shouldTryAgainLater = false;
    }
    else
      shouldTryAgainLater = true;

    // In case the menu wasn't ready
    startProgressWhenReady = shouldTryAgainLater;
  }

  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, null);
    startProgressWhenReady = false;
  }

  /**
   * Requests the saved playlist file no older than maxAgeMilliseconds; the manager answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAgeMilliseconds)
  {
    Intent newIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.action.LOAD", null, this, Audio629691_PlaylistManager.class);
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629691_playlist.json");
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(newIntent);
  }

  /**
   * True when the service holds the same playlist as the activity, whether it is playing, paused
   * or stopped; false while the service is unbound or there is no playlist.
   */
  private boolean isPlaylistPlaying()
  {
    boolean playlistIsPlaying = false;
    if (audioService != null && playlist != null)
      playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

    return playlistIsPlaying;
  }

  /**
   * The playlist to save is handed to the manager before the SAVE intent starts it.
   */
  private void savePlaylist()
  {
    Intent newIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.action.SAVE", null, this, Audio629691_PlaylistManager.class);
    newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629691_playlist.json");
    Audio629691_PlaylistManager.setCurrentPlaylist(playlist);
    startService(newIntent);
  }

  /**
   * Builds "title (artist, album, year)" with only the present parts, appends the URL of a remote
   * item, and wraps the result in the "listening to" string. Example: title T, artist A, no album,
   * year Y gives "T (A, Y)"; only album B gives "T (B)". Without a title the text is the URL, or
   * empty without one.
   */
  private String formatNowPlaying(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
        boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
        boolean hasYear = (year != null && year.length() > 0) ? true : false;

        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";

          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
              title += ", " + album;
            if (hasYear)
              title += ", " + year;
          }
          else
          {
            if (hasAlbum)
            {
              title += album;
              if (hasYear)
                title += ", " + year;
            }
            else
            {
              if (hasYear)
                title += year;
            }
          }

          title += ")";
        }

        if (title.length() > 0)
        {
          nowPlaying = title;
        }

        if (item.isRemote())
        {
          if (nowPlaying.length() > 0)
            nowPlaying += " ";
          nowPlaying += item.url;
        }
      }
      else
      {
        String address = item.url;
        if (address != null && address.length() > 0)
          nowPlaying = item.url;
      }
    }

    String infoText = getString(R.string.listening_to, nowPlaying);
    return infoText;
  }

  /**
   * Makes index the playlist's current track, then, if the adapter has an item there and the
   * service is bound, hands the playlist to the service and sends a play action for that index.
   * Without a service only the local index changes.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem nextTrack = (adapter2 != null) ? (AudioItem) adapter2.getItem(index) : null;
    if (nextTrack != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        newIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
        startService(newIntent);

        // Clearing the cached title view lets refreshPlayerUi overwrite the title with the
        // service's now-playing text.
        trackTitleView = null;
        // When the service connection is gone, the play intent is also used to bind again;
        // otherwise the player bar is redrawn now.
        if (! serviceBound)
        {
          bindPending = true;
          this.bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
          refreshPlayerUi();
      }
    }
  }

  /**
   * Redraws the player bar from the service. When the service holds this playlist, the seek bar
   * runs over the track duration with the live position and a seek listener; otherwise everything
   * resets to "0:00", the no-track title and the play button.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlaylistPlaying())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // Set the seek bar maximum value
          int maximumValue = audioService.getDuration();
          // The maximum is the track duration, so progress values and seek positions use the same
          // units as getCurrentPosition and seekTo.
          seekBar.setMax(maximumValue);

          // Set the track title
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
            setTrackTitle(audioService.getNowPlayingText());

          // Set the current position
          int currentValue = audioService.getCurrentPosition();
          String currentTimeString;
          if (currentValue != -1)
          {
            seekBar.setProgress(currentValue);
            currentTimeString = TimeFormatter.format(currentValue);
          }
          else
          {
            seekBar.setProgress(0);
            currentTimeString = "0:00";
          }
          setCurrentTimeText(currentTimeString);

          // Set the total time
          maximumValue = audioService.getDuration();
          String totalTimeString;
          if (maximumValue != -1)
            totalTimeString = TimeFormatter.format(maximumValue);
          else
            totalTimeString = "0:00";
          setTotalTimeText(totalTimeString);

          // Starts the once-a-second progress loop, which continues only while playing.
          if (audioService.isPlaying())
            // Update progress updater
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);

        // Let the user seek with the progress bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isPlaylistPlaying())
                  audioService.seekTo(newProgress);
                setCurrentTimeText(TimeFormatter.format(newProgress));
              }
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
        });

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

        // Rows are redrawn so no row stays marked as playing.
        RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
        if (adapter3 != null)
          adapter3.notifyDataSetChanged();
      }
    }
  }

  /**
   * Blinks the current-time label while paused.
   */
  private void startTitleBlink()
  {
    if (titleBlinker != null)
      titleBlinker.start();
  }

  /**
   * Leaves the label visible after stopping, so the blink never ends with the time hidden; with no
   * label view yet nothing is done.
   */
  private void stopTitleBlink()
  {
    if (titleBlinker != null && currentTimeView != null)
    {
      titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the text can be saved and shown
   * again later.
   */
  private void setTrackTitle(String newDisplayText)
  {
    statusText = newDisplayText;

    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(newDisplayText);
  }

  private void setCurrentTimeText(String newValue)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(newValue);
  }

  private void setTotalTimeText(String newValue)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(newValue);
  }

  /**
   * False for a null URL or one equal to lastBadHtml; true otherwise.
   */
  private boolean isNewHtml(String html)
  {
    if (html != null)
    {
      if (! html.equals(lastBadHtml))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * True only with a bound cache service, a non-empty file name, and an existing file at the cache
   * path for that name.
   */
  private boolean cachedFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Ends a fetch and shows its result: the pending state is cleared at once, and the dialog work
   * is posted to handler so it runs on the activity's thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          // Close the progress dialog
          removeDialog(3);
          String trackInfoText;
          String streamName;

          // ShoutcastMetadata.empty() is compared by identity; for it, or for null, only the item
          // title and description are shown.
          if (metadata != null && metadata != ShoutcastMetadata.empty())
          {
            String lineSeparator = System.getProperty("line.separator");

            streamName = metadata.getSongTitle();
            // The current song title follows the station name after a blank line. Example: title S
            // with song N gives S, an empty line, then N; an empty song title gives just S.
            if (streamName.length() > 0)
              streamName = item.title + lineSeparator + lineSeparator + streamName;
            else
              streamName = item.title;

            // Builds five lines: online or offline (status 0 means offline), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoText = new StringBuilder()
              .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, metadata.bitrate))
              .toString();
          }
          else
          {
            streamName = item.title;

            trackInfoText = "";
          }

          trackTitle = streamName;
          trackShoutcast = trackInfoText;
          // Artist, album and year are cleared so values from an earlier track are not shown; the
          // dialog hides these empty fields.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * Both set-sound results are received and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Nothing to do
      }
      else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action))
      {
        // Nothing to do
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
   * activity's playlist and is handed to the service, a missing saved copy triggers an expansion,
   * and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service plays (or has no) playlist of its own
        boolean sameAsPlayer = false;
        if (audioService != null)
        {
          Playlist playerPlaylist = audioService.getPlaylist();
          if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist))
            sameAsPlayer = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio629691_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          // The loaded playlist carries its own stored modes, so the current ones are applied over
          // them.
          playlist.repeatMode = repeatMode;    // Keep the existing setting
          playlist.shuffleMode = shuffleMode;

          // Reconcile the new playlist with the playlist in the service
          reconcilePlaylists();

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded playlist is saved again right away.
          savePlaylist();

          if (sameAsPlayer)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlayerUi();

          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            startTitleBlink();
        }
      }
      else if ("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Expand the bundled playlist
        expandPlaylist();
      }
      else if ("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handover as for a loaded playlist; it is not saved here because the expand request
        // already asked the manager to save after expanding.
        boolean sameAsPlayer = false;
        if (audioService != null)
        {
          Playlist playerPlaylist = audioService.getPlaylist();
          if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist))
            sameAsPlayer = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio629691_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;    // Keep the existing setting
          playlist.shuffleMode = shuffleMode;

          // Reconcile the new playlist with the playlist in the service
          reconcilePlaylists();

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (sameAsPlayer)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshProgress();
      }
      else if ("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Do nothing
      }
      else if ("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // This local variable shadows the statusText field; the field is not changed here.
        String statusText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException if the status text is not a PlaylistStatus
          // name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshProgress();
            }
            break;
          }
        }
      }
    }

    // Carry the current track of the service's playlist over to the new playlist and hand it to the service
    private void reconcilePlaylists() {
      // With no service playlist, the new playlist is simply handed over. If the service's
      // playlist matches, only the player state is copied. If it differs but is the same playlist,
      // the current track is located again; if it is another playlist, the method returns and the
      // service keeps it.
      if (audioService != null && playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
          Playlist.sync();
          if (! servicePlaylist.matches(playlist))
          {
            if (! servicePlaylist.isSamePlaylist(playlist))
              return;

            int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
            // The service's own index is kept only when it still points to the item being played;
            // otherwise the item is searched for in the new playlist, first as an item and then by
            // its URL.
            if (servicePlaylistIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
            {
              // Find the item being played in the new playlist
              AudioItem programItem = audioService.getCurrentItem();
              if (programItem != null)
              {
                servicePlaylistIndex = playlist.indexOf(programItem);
                if (servicePlaylistIndex == -1) {
                  servicePlaylistIndex = playlist.indexOf(programItem.url);
                }
              }
              else
                servicePlaylistIndex = -1;
            }
            // A position that is not found stays -1, fails isValidIndex, and leaves the new
            // playlist's current index unchanged.
            if (playlist.isValidIndex(servicePlaylistIndex))
              playlist.setCurrentIndex(servicePlaylistIndex);
          }

          playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
      }
    }
  }

  /**
   * Any cache status, download or delete broadcast redraws all rows so each shows its current
   * cache state.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Redraws the rows so each shows its new cache state
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Mirrors the service's broadcasts in the player bar, but only while the service holds this
   * playlist; updates about other playlists are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Disregard the update if we are not playing a track in the playlist
      if (! isPlaylistPlaying())
        return;

      if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");

        intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Preparing already shows the new title and the pause button and resets the position to
          // 0.
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());  // Set the track title
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          break;

          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // A stopped player clears the title unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
          }
          break;

          case Playing:
          {
            // refreshPlayerUi also restarts the once-a-second progress loop for the playing track.
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
          }
          break;

          case Paused:
          {
            updatePlayPauseButtons(false);
            startTitleBlink();
          }
          break;
        }

        // Update the adapter state
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position extra defaults to 0 when it is missing.
          int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String trackText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the player is stopped and the title shows something
        // else, the title is cleared instead of showing the new text.
        if (trackText == null || trackText.length() == 0)
          trackText = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          trackText = "";

        setTrackTitle(trackText);
      }
      else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
      {
        // The error message is shown in place of the track title
        String errorText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
        if (errorText != null)
        {
          setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * Background pass that brings each track's cache record in line with the files on disk and with
   * playback, and returns whether any record changed; onPostExecute then redraws the rows.
   * activity must be assigned before execute, since doInBackground dereferences it off the main
   * thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio629691 activity;

    @Override
    protected final Boolean doInBackground(Object[] object)
    {
      Playlist playlist = activity.playlist;
      Boolean changed = false;

      // Work is done only with a playlist and a bound cache service; otherwise the result is
      // false.
      if (playlist != null && activity.audioCacheService != null)
      {
        boolean storageAvailable = NetworkUtils.isStorageAvailable();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, the empty item stands in for the current one, so no
          // row is treated as the track being played.
          AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          changed = false;

          // Update the cache status of the items
          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String address = item.url;
              boolean isPlayingItem = item.isSameTrack(currentItem);

              if (activity.audioCacheService.contains(address))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(address);
                // A record marked downloaded whose file is gone, or whose storage is unavailable,
                // loses its downloaded flag; a record in state DOWNLOADED without the flag gets
                // the flag when the file exists and is reset to NONE otherwise.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    // The cached file no longer exists
                    activity.audioCacheService.setDownloaded(address, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                    activity.audioCacheService.setDownloaded(address, true);
                  else
                    activity.audioCacheService.setState(address, CacheItem.CacheState.NONE);

                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads of cacheable non-stream items are resumed when downloading is
                // allowed; a record still marked PLAYING or STREAMING that is no longer the
                // playing item becomes STOPPED.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                {
                  // Resume a queued download of a remote file
                  if (item.isCacheable() && !item.type.isLiveStream())
                    activity.audioCacheService.startDownload(item.url);
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isPlayingItem))
                {
                  // It is no longer being played
                  activity.audioCacheService.setState(address, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The item being played is marked STREAMING or PLAYING while the service plays,
              // PAUSED while it is paused, and left as it is in any other state.
              if (isPlaylistPlaying && isPlayingItem)
              {
                // Mark the item being played
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                    playState = CacheItem.CacheState.STREAMING;
                  else
                    playState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(address, playState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player service only the file-existence checks run, with the same rules as
          // above.
          int trackCount = activity.playlist.size();
          changed = false;

          // Update the cache status of the items
          for (int i = 0; i < trackCount && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String address = item.url;

              if (activity.audioCacheService.contains(address))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(address);
                if (cacheItem.downloaded)
                {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                    continue;

                  // The cached file no longer exists
                  activity.audioCacheService.setDownloaded(address, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;

                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                    activity.audioCacheService.setDownloaded(address, true);
                  else
                    activity.audioCacheService.setState(address, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object object)
    {
      // A cancelled task, or one that changed nothing, leaves the rows alone.
      Boolean changed = (Boolean)object;
      if (!isCancelled() && changed)
      {
        // Refresh the adapter to reflect the changes
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * The first call creates the adapter with this activity as click, context-menu and owner
   * listener; later calls only swap in the new playlist. Then the scroll position is restored and
   * an auto-play request is carried out if a service is bound.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      // First time it is called
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629691));
    }
    else
    {
      PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter2 != null)
        adapter2.setPlaylist(playlist);
    }

    restoreListPosition();

    // Start the requested track if the service is not already playing this playlist
    if (playlist != null && audioService != null)
    {
      boolean sameAsPlayer;
      // Example: a service paused on another playlist, or stopped, starts the requested track; a
      // service playing, or paused on this playlist, keeps going, and the request is still
      // cleared.
      if (autoPlayTrack >= 0)
      {
        Playlist playerPlaylist = audioService.getPlaylist();
        sameAsPlayer = playlist.isSamePlaylist(playerPlaylist);
        if ((!sameAsPlayer && audioService.isPaused()) || audioService.isStopped())
        {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no request, the method returns before clearing anything, so a later call or
        // onServiceConnected can still start track 0.
        if (!autoPlayOnStart)
          return;

        Playlist playerPlaylist = audioService.getPlaylist();
        sameAsPlayer = playlist.isSamePlaylist(playerPlaylist);
        if ((!sameAsPlayer && audioService.isPaused()) || audioService.isStopped())
        {
          playTrackAt(0);
        }
      }
      // Any request is cleared here so onServiceConnected does not start playback a second time.
      autoPlayOnStart = false;
    }
  }

  @Override
  public void onTrackClick(int position) {
    // A negative position, such as a row no longer bound to the adapter, is ignored.
    if (position < 0)
    {
      return;
    }

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a row. Group ids match the cases in onContextItemSelected and
   * the item id is the row position. Track info needs an item, the ringtone action needs
   * telephony, and the three caching actions need a cacheable item.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        String title = item.title;
        menu.setHeaderTitle(title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled)
      {
        if (hasTelephony())
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareTrackEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);

      if (item != null && item.isCacheable())
      {
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    // The content ad is loaded into the same layout used in onCreate.
    super.onDelayedAdLoad();

    LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, ll);
  }

}
