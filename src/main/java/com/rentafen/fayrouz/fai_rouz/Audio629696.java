/*
 * Drives one playlist screen. The playlist is built straight from resource arrays, or requested
 * from Audio629696_PlaylistManager by load or expand intents and taken from its static slot when
 * PlaylistManagerReceiver hears the result. Playback runs through intents to a bound AudioService,
 * whose local broadcasts and a once-a-second seek loop keep the controls current, while
 * AudioCacheService downloads and deletes tracks. Track info is dialog 3, whose preparation starts
 * a lookup, followed by dialog 2 filled from the track fields, which survive recreation in the
 * saved bundle. onStart binds and registers everything; onStop undoes it and saves the playlist.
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

import com.rentafen.fayrouz.fai_rouz.Playlist.AdvanceReason;
import com.rentafen.fayrouz.fai_rouz.Playlist.RepeatMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen for one playlist built from this screen's resource arrays. It plays through
 * a bound AudioService and uses AudioCacheService once cacheConnection reports it. It talks to
 * Audio629696_PlaylistManager through started intents and local broadcasts. Shuffle and repeat
 * modes live in shared preferences, and those values win over the playlist's own.
 */
public class Audio629696 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One file name is shared by load, save, expand and the download-and-play load intent, so all
     * of them read and write the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio629696_playlist.json";

    private static boolean featureEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Resource id of the app label used in share text
    int appNameResId = -1;

    /**
     * Null until onCreate builds it from resources or PlaylistManagerReceiver takes one from the
     * manager. onServiceConnected may swap it for the service's own instance when both hold the
     * same playlist, and from then on the screen and the service share one object, so index and
     * mode changes made on either side are seen by both.
     */
    private Playlist playlist;

    /**
     * Set by cacheConnection and cleared on disconnect and in onStop; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Read from the binder in onServiceConnected and nulled only in onDestroy, so the reference
     * stays set after onStop unbinds and after a disconnect. Callers still test it for null
     * because it is unset before the first connection.
     */
    private AudioService audioService;

    /**
     * Null until the cache connection succeeds. While it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with DOWNLOAD or DELETE intents instead, and
     * cachedFileExists reports false for every file.
     */
    private AudioCacheService audioCacheService;
    private PlaylistLoader pendingTask;

    /**
     * Obtained in onCreate; onStart registers all four receivers through it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheServiceReceiver cacheReceiver;

    // UI stuff
    private boolean progressWhenReady;
    /**
     * True when the options menu should keep the refresh item. It is set whenever the playlist is
     * expandable and is saved in the bundle, so a rotated screen still offers refresh.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private int swatchColor;
    /**
     * primaryColor tints the active controls and secondaryColor the inactive shuffle and repeat
     * indicators. Both start at 0xdfffffff and are replaced by applyThemeColors, which runs at the
     * end of onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Are we connected to audio service?
    private boolean serviceBound = false;
    /**
     * Set whenever a bind is issued from onStart or playTrackAt, and cleared in onStop in the same
     * step that clears serviceBound. It keeps onStart from binding again while an earlier bind is
     * still waiting for onServiceConnected.
     */
    private boolean serviceBindRequested = false;

    // Which context menu and option menu entries are offered
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Separate from shareEnabled: this flag only decides whether onCreateOptionsMenu keeps the
     * share action in the toolbar, while shareEnabled guards the share entry of a track's context
     * menu.
     */
    private boolean shareActionVisible = true;

    // Blinking current time while paused
    private boolean titleBlinking = false;

    /**
     * Created with the activity on the main thread and never reassigned, so the runnables posted
     * from showTrackInfo and onPrepareDialog run on the UI thread even when a lookup reports from
     * another thread.
     */
    private final Handler handler = new Handler();

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Permission stuff
    private int permissionRequestCode = -1;
    /**
     * -1 means no request in progress. It is set and cleared together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    // Track info dialog contents
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's ScrollView. onSaveInstanceState captures it while the dialog
     * shows, onCreate restores it, and onPrepareDialog reapplies it after layout; every new lookup
     * resets it to 0 so fresh text opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The texts dialog 2 shows. showTrackInfo and the lookup callbacks fill them,
     * onPrepareDialog(2) hides each section whose text is null or empty, and onSaveInstanceState
     * stores them under the TrackInfo keys so a recreated screen can show the same dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Track whose info is being retrieved
    AudioItem trackInfoItem;
    /**
     * The running lookup task, or null. While it is set, cancelling dialog 3 cancels the task and
     * clears the item; showTrackInfo, that cancel listener and onDestroy all set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the download listener's onError and compared with track URLs in isNewHtml. Being
     * volatile, a write from another thread is visible to the UI thread that reads it. It survives
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded. It decides the
     * saved-file load in onCreate, the save in onStop and the reload or expand in onRestart, and
     * it is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it, whichever first finds both the playlist and the service
     * present.
     */
    private boolean autoPlayFromStart;
    private boolean retainingInstance;
    /**
     * -1 means none. Otherwise it holds the track index from the launching intent, which is played
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * True while dialog 2 is meant to be up. onPrepareDialog(2) fills nothing while it is false,
     * the dialog's OK and cancel listeners clear it, and it is saved so a recreated screen knows
     * the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private String statusText;

    /**
     * On connect, a non-empty service playlist that matches ours replaces our copy, so the list
     * shows the current index and playback state the service changed while we were away. A null or
     * empty service playlist gets ours instead. Any other service playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; the rest of this method
            // still tests audioService for null rather than assuming the lookup succeeded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons now that the service can be asked; before
            // this first connection updatePlayerUi can only show the no-track state.
            updatePlayerUi();

            // A screen that reconnects to its own paused track starts the blinking time at once,
            // the same cue the Paused broadcast gives.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // Get any state changes service may have made
                        // The retry counter and auto-play are reset every time a playlist is taken
                        // from or handed to the service here.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service held nothing to play, so our playlist becomes its playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launch intent wins over playing from the start. Both are
                // cleared after use, so a later reconnect does not start playback again. As in
                // refreshList, playback starts only when the service is stopped, or paused on a
                // different playlist.
                boolean matchesActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service paused on another screen's playlist gives true, so ours may
                // take over; paused on this same playlist gives false, so the user's paused place
                // is left alone. A playing service gives false in either case.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matchesActive);
                // Example: launched with AutoPlayTrack 4 while the service is stopped plays track
                // 4. Launched with 4 while the service is playing starts nothing, and 4 is still
                // cleared, so no later reconnect plays it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                } else if (autoPlayFromStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFromStart = false;
                }
            }

            // Sync up shuffle and repeat icons, either actual playlist or saved pref
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The default cache file is set first and the per-screen file after it, on every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Taken from the binder's serviceRef like the player service; cacheBound then tells
            // onStop that an unbind is due.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio629696_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A queued link is dropped on disconnect, since no service is left to run it.
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked the time view up.
            if (currentTimeView != null) {
                // titleBlinking holds the phase the next tick applies (true shows the time, false
                // hides it), and each run flips it.
                if (titleBlinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinking = !titleBlinking;
            }
        }
    });

    // Updates the seek bar once a second while audio plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops quietly when the service or the seek bar is gone, for example after onStop
            // drops seekBar, so the loop ends without being removed from the queue.
            if (audioService != null) {
                if (seekBar != null) {
                    // Positions use the same unit as getDuration, which updatePlayerUi set as the
                    // bar's maximum.
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The loop reschedules itself only while playing, so a pause or stop ends it.
                    // updatePlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Builds the "listening to" text for sharing a track
    private String buildNowPlayingText(AudioItem item) {
        // Worked example: title Song, artist A, album B, year 1970 gives "Song (A, B, 1970)".
        // Album and year only gives "Song (B, 1970)", and year only gives "Song (1970)". With no
        // title the URL alone is used, and a null item gives empty text. The result is always
        // wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Without artist, album or year the bare title is kept with no parentheses; for
                // example title Song alone stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // When the item asks for its URL, the URL is added after one space; an empty title
                // gives the URL alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title, a non-empty URL becomes the whole text; with neither, the text
                // stays empty before it is wrapped.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. They are the same
     * numbers used as context menu group ids and checked in onRequestPermissionsResult. The code
     * and track index go into fields so the permission result, or the return from the
     * write-settings screen, can carry on with the same track. When the storage permission is
     * already held, the sound is set at once and both fields go back to -1.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // Stored before any branch, because the rationale dialog and onRequestPermissionsResult
        // read these fields later rather than the parameters.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has refused once; an explanation is shown first and the system
            // prompt follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we want access before asking
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system prompt. Any other
                                // button ends the request and clears the pending track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code, which still equals requestCode,
                                        // so the answer reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio629696.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The answer arrives in onRequestPermissionsResult with requestCode, which applies
                // the sound to pendingTrackIndex on a grant and then clears both fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes are mapped to RingtoneManager types here. Alarm is request code 3 but
            // type TYPE_ALARM, so the two numberings must not be mixed.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only on this immediate path; the prompt paths leave both fields set for the
            // answer to use.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist, accepting it only if it is no
     * older than maxAge milliseconds. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to a full expand.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.LOAD", null, this,
                Audio629696_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Only starts the manager; nothing is loaded when this returns, and the screen keeps its
        // current playlist until the broadcast arrives.
        startService(intent);
    }

    /**
     * Called when a metadata lookup ends. The task and item are cleared first, so cancelling the
     * progress dialog no longer cancels anything. The dialog work is posted to the handler; it
     * closes the progress dialog (id 3) and opens the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        // handler is final and set at construction, so this always posts; the dialog work then
        // runs on the UI thread whichever thread reported the lookup.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Platform line separator, used both to set the song title apart from the item
                    // title and between the statistics lines.
                    String lineFeed = System.getProperty("line.separator");

                    // Title (with stream name) and stream statistics
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Example: item title Radio and song title Tune give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // Status 0 reads as offline and any other value as online. Five lines
                        // follow in the order status, current and unique listeners, peak, maximum
                        // and bitrate, with a separator after every line but the last.
                        builder.append(getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineFeed);
                        builder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)).append(lineFeed);
                        builder.append(
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(lineFeed);
                        builder.append(
                                getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(lineFeed);
                        builder.append(
                                getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackShoutcast = builder.toString();
                    } else {
                        // Reached for null metadata or the very object ShoutcastMetadata.empty()
                        // returns; the title stands alone and the stream section of the dialog is
                        // hidden.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are cleared on every run, so those sections of the
                    // dialog are hidden after any lookup that ends here.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // New text opens at the top; onPrepareDialog applies this offset after layout.
                    trackInfoScrollY = 0;

                    // Show track info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the drawable already set is kept and only recoloured with the primary
     * colour. The other modes reset the plain shuffle icon in the secondary colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is set on both our playlist and the service's. Ours is reshuffled whenever SHUFFLE
     * is chosen. The service's is reshuffled only when we have no playlist or it holds different
     * tracks from ours, so a shared track set is not shuffled twice. The mode is saved under
     * PLAYLIST_MODE, which getShuffleMode reads before any playlist value.
     */
    private void setShuffleMode(final ShuffleMode mode, String message) {
        Playlist playerPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // With playlist null the test is always true, so the service's list is shuffled
                // whenever there is nothing of ours to compare it with.
                if (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true) {
                    playerPlaylist.shuffle();
                }
            }
        }

        // The icon follows the chosen mode at once, before the preference is written.
        updateShuffleIcon(mode);

        // Save shuffle mode in preferences
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The constant's name is stored, and loadShufflePref turns it back with valueOf,
                // so renaming a ShuffleMode constant would make already saved values throw there.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the new mode is stored before the toast shows.
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain icon in the primary
     * colour. OFF and any other mode use the plain icon in the secondary colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then our playlist, then the icon and the saved REPEAT_MODE.
     * getRepeatMode reads that pref before either playlist, so the saved value is what the screen
     * shows from then on.
     */
    private void setRepeatMode(final RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter while our playlist's field is written
            // directly; without a service only ours and the saved preference change.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode in preferences
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name and read back with valueOf in loadRepeatPref, the same
                // pairing as the shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Helper to show confirmation dialogs
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel, so callers switch on the which argument; a dialog
        // that is cancelled rather than answered goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playback and the service's playlist
     * matches ours. In every other case the play button shows. The buttons are looked up lazily
     * because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isContextPlaying) {
        boolean isPlaying;

        if (isContextPlaying && isPlayingCurrent()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // The buttons cached in onCreate are reused; a lookup happens only while one is still
        // null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a missing cache service or a null or empty name, so callers treat such
     * tracks as not stored.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * True when the URL differs from the one in lastBadHtml; a null URL never counts as new. A
     * live stream whose URL matches skips the network lookup and shows empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50. The request
     * code and track index stay set until onActivityResult sees code 50, checks the permission
     * again and continues.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stored before the dialog opens, since the answer comes back much later in
        // onActivityResult.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void showTrackInfoPlaylistMerge(Playlist loaded) {
        // Does nothing without a service or a loaded list. The playlist receiver calls it after
        // playlist has already been replaced by the loaded list, so matches(playlist) below
        // compares the service's list with the loaded one.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list matches, no index is worked out and only the playback
                // state is copied. When it matches neither ours nor the loaded list, the method
                // returns and the service keeps what it has.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // -1 means the service playlist has no current track, so the index has to be
                    // recovered from the item the service is playing.
                    int current = servicePlaylist.getCurrentIndex();
                    // The stored index is kept only when its item is the one the service is
                    // playing. Otherwise the playing item is searched in the loaded list, first as
                    // an item and then by URL; with no playing item the index becomes -1.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = loaded.indexOf(currentItem);
                            if (current == -1) {
                                current = loaded.indexOf(currentItem.url);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own current index
                    // untouched.
                    if (loaded.isValidIndex(current)) {
                        loaded.setCurrentIndex(current);
                    }
                }
                // The loaded list takes the service's playback state, so it reports playing or
                // paused as the service does.
                loaded.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet; the loaded one is then handed
            // over as it is.
            audioService.setPlaylist(loaded);
            // startIndex goes back to 0 whenever a list is handed over here, as everywhere else
            // this screen calls setPlaylist.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick clicks replace the text instead of queuing several messages.
     * Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * 0xffffffff stands for "no colour given". The primary text colour of the toolbar theme is
     * used instead, and when there is no toolbar theme the previous primaryColor stays (0xdfffffff
     * at start). An explicit opaque white therefore cannot be passed in. The secondary colour is
     * derived from the primary through the same theme, or equals it when there is no theme.
     */
    private void applyThemeColors(int optionalColor) {
        // Example: onToolbarSwatchReady passing 0xff336699 makes that the primary colour directly,
        // while passing 0xffffffff reads the toolbar theme's primary colour instead.
        if (optionalColor == 0xffffffff) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                optionalColor = ThemeUtils
                        .getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                primaryColor = optionalColor;
            }
        } else {
            primaryColor = optionalColor;
        }

        // secondaryColor always starts as the new primaryColor and is dimmed only when a toolbar
        // theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeStyle(this, themeId), primaryColor);
        }

        // Each control is looked up afresh and skipped when missing, so this works whether or not
        // the controls stub has been inflated.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, track not
     * live, and for ringtones a phone. Any failure shows a long toast and stops.
     * SetRingtoneService does the work and is given the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                // An out-of-range position gives a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isNoPhoneService() is true when the device reports a phone type or has no
                    // telephony manager, and only then may a ringtone be set.
                    if (!isNoPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type travel as extras; the outcome
                    // comes back as RINGTONE_SET or ERROR to ringtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        // Looked up lazily and cached; a missing view is ignored.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The current index is set before the service gets the playlist, so the service starts from
     * the chosen track. The item is read through the adapter, so nothing plays until an adapter
     * exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set even when nothing plays below, so a missing adapter or service still moves our
            // current index.
            playlist.setCurrentIndex(position);
        }

        // recyclerView is used without a null check, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and class come from the service itself; startService delivers the
            // intent whether or not this screen is bound yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            trackTitleView = null;

            // When not bound, the UI refresh is left to onServiceConnected after binding with the
            // same intent. serviceBindRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types, not the request codes 1 to 3. Any other value throws
     * IllegalArgumentException; for example, 3 gives "Invalid type: 3".
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * The text is kept in statusText so it survives recreation and can be compared with no_track
     * elsewhere.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * A new playlist with this screen's name, current modes and owner class is published before
     * the service starts. The service fills it from the four resource arrays and saves it to
     * SAVED_PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED, which stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio629696_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same path the direct build in onCreate uses, so both routes name the playlist alike.
        builder.path = "Audio629696/playlist_27";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio629696_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629696_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629696_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629696_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629696_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // Asks the manager to write the result to SAVED_PLAYLIST_FILENAME, which a later load from
        // onCreate or onRestart reads back.
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or once the menu exists; PLAYLIST_EXPANDED or an ERROR broadcast
        // with status ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. Pending auto-play fires only when the service is active, or
     * paused on a playlist that does not match ours. With a null playlist or service, both
     * auto-play settings stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set list adapter
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context, track click listener and
            // context-menu listener, matching the interfaces it implements.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio629696)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchesActive)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when nothing was played, so a requested track is tried at most once
                // here.
                autoPlayTrack = -1;
            } else {
                // No pending request at all; the early return only skips resetting a flag that is
                // already false.
                if (!autoPlayFromStart) {
                    return;
                }

                boolean matchesActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchesActive)) {
                    playTrackAt(0);
                }
            }

            // Reached after either branch, so a requested track also cancels playing from the
            // start.
            autoPlayFromStart = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. The list scroll and track state go to the per-activity
     * preferences instead.
     */
    private SharedPreferences getPlayerPrefs() {
        // A fixed file name, unlike getPreferences in saveListState and restoreListScroll, which
        // is tied to this activity class.
        return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The pref defaults to OFF, so the playlist and service fallbacks are reached only when no
     * preferences object comes back. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved PLAYLIST_MODE (default SEQUENTIAL) first, then our
     * playlist, then the service. An unknown stored name throws IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * null only when no preferences object comes back; a missing key reads as OFF, so
     * getRepeatMode's fallbacks are normally skipped.
     */
    private RepeatMode loadRepeatPref() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Same rules with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private ShuffleMode loadShufflePref() {
        ShuffleMode shuffleMode = null;

        SharedPreferences pref = getPlayerPrefs();
        if (pref != null) {
            String modeName = pref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Reads the listIndex written by saveListState, 0 when nothing was saved; nothing happens
     * before onCreate creates layoutManager.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen; 0 is
     * stored instead, so restoreListScroll always gets a valid start. Playback state and current
     * index are saved only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == -1) {
                current = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", current);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh that called this goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Used for the Stopped state; the time label goes back to 0:00 even when no seek bar exists.
     */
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
     * True only when our playlist matches the one the service holds. Most controls and all service
     * broadcasts depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts the same as a device with a phone radio.
     */
    private boolean isNoPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state passes; a read-only mount fails the test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh menu item does not exist yet, progressWhenReady is set, and
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A ProgressBar as the action view replaces the refresh icon with a spinner until
            // stopRefreshAnimation clears it.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred start, so a stopped refresh does not restart when the menu is
     * rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. When our
     * playlist is active and a track is loaded, the bar's maximum is the track duration and its
     * progress the current position, both in the units the service reports. Otherwise the bar is
     * disabled and the screen returns to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration is the bar's maximum, so each progress value is a position that
                    // seekTo can take directly.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces only an empty status or the no-track text, so
                    // an error message from the ERROR broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    // Example: a duration of -1 shows 0:00 rather than formatting a negative time.
                    String durationTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationTime);

                    // Starts the once-a-second progress loop. It is not started while paused, so
                    // the time stays where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. The listener reads audioService and isPlayingCurrent at
                // the moment the user drags, not when it was attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when our playlist is the one playing; the
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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
                return;
            }

            // Reached when the service is missing or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // The no-track text is what updatePlayerUi and the service receiver compare statusText
            // against.
            setStatusText(getString(R.string.no_track));
            stopTitleBlink();

            // recyclerView is not checked for null, so this branch needs onCreate to have run.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist, so that setter
     * must run before the service starts. The outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.action.SAVE", null, this,
                Audio629696_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Audio629696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the time visible, since the blinker may have stopped on a hidden phase.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position is ignored, so playTrackAt never receives one from a row click.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track position and the group id carries the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back, so these
     * numbers must stay in step. The ringtone entry appears only when isNoPhoneService() is true.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position gets no entries at all, so no action can be chosen for it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track title becomes the menu header, and only a real item gets the info
                // entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isNoPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Download, cancel and delete entries use groups 12, 13 and 19 and appear only for
            // items that report isCacheable.
            if (item != null && item.isCacheable()) {
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629696_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant now holds and a
     * request is pending, the same code and track go on to the storage permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // resultCode is not looked at; canWriteSettings decides instead.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts at its current index, or at 0 when there
     * is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands our playlist to the service, replacing whatever it held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When our playlist is not the one playing, prev and next only move our current
                // index and redraw the list; nothing plays.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap then switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    /**
     * The item id is the track position set in onCreateContextMenu, and -1 goes to the superclass.
     * Group 6 opens the progress dialog, whose onPrepareDialog starts the metadata lookup. Groups
     * 11 to 19 act on the cache or on the service for that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    // A null track opens nothing. trackInfoItem must be set before showDialog(3),
                    // because onPrepareDialog(3) reads it to choose and start the lookup.
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Set only by the play and download-and-play actions; it decides whether the analytics
            // helpers run after the switch.
            boolean logEvent = false;
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Without it the settings screen
                        // opens and onActivityResult later resumes through setSoundWithPermission;
                        // with it the storage-permission step runs at once.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        // A missing playlist or item shows an error toast and no share sheet.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Separate request codes from RequestCodes keep the play and load
                            // PendingIntents distinct. PendingIntents with the same request code
                            // and equal intents would be reused rather than created anew.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            // Addressed to AudioService by class with its own PLAY action, so it
                            // is complete whether or not this screen is bound.
                            Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            // PLAYLIST_ID, the manager's key prefix and a PendingIntent that loads
                            // SAVED_PLAYLIST_FILENAME all travel with the play intent, so it
                            // carries what is needed to name and load this playlist.
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio629696_PlaylistManager.getKeyPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio629696_PlaylistManager
                                    .createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With a connected cache service, that service downloads the track and
                            // then fires the play intent. Otherwise the cache service is started
                            // with AUTOPLAY and the same intent.
                            if (pendingIntent != null) {
                                // If have service, use it to download. Otherwise start
                                // service to download and play.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download to cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Without a bound cache service the service is started with AUTOPLAY
                            // false, so the track is only stored.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(track.url);
                            }
                        }
                    }
                    break;
                case 13:
                    // Remove from cache
                    if (playlist != null && audioCacheService != null) {
                        // Needs a bound cache service; otherwise the request is dropped.
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Both groups play the track the same way as a row click and mark the event.
                case 14:
                case 15:
                    playTrackAt(index);
                    logEvent = true;
                    break;
                case 16:
                    // Pause and stop are sent only for a playable track in the playlist the
                    // service holds, so playback of another playlist is left alone.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // startIndex and auto-play are reset before the pause action, as
                        // everywhere this screen drives the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restarts the track from the beginning. When our playlist is active the
                    // service seeks to 0, and with a cache service the track URL is requeued at 0
                    // in either case. The list is redrawn only when something was done.
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(index), 0);
                            }

                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            dirty = true;
                        }

                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Without a bound cache service, deletion goes through a DELETE intent
                            // carrying the track URL.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", track.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(track.url);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and skip the analytics step below.
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629696_activity_title);

        // The controls are inflated from the stub before any control is looked up.
        // setInflatedId(NO_ID) keeps the inflated layout's own id instead of giving it the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // A null result from inflate hides the stub instead of leaving an empty area.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Cached here so updatePlayPauseButtons can reuse them without another lookup.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is expected in the layout; several methods later use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list itself, so it need not
        // measure itself again on every notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Whether the track info dialog is showing or being prepared
        boolean trackInfoPending;

        // A saved lookup item means the info dialog was still being prepared, and that counts as
        // pending just like a showing dialog.
        if (savedInstanceState != null) {
            // Every key read here is written by onSaveInstanceState under the same name, so
            // renaming either side breaks the restore.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before the service connects; updatePlayerUi later
                // replaces it only when it is null or the no-track text.
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean launchedFromNotification;
        if (intent != null) {
            // Read on every create, including a recreation, because getIntent returns the same
            // launching intent again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }

        // Playing from the first track is wanted only on a fresh launch that did not come from a
        // notification.
        autoPlayFromStart = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, no second request is made; the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio629696_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio629696_track_types,
                    R.array.Audio629696_track_files);

            if (playlistExpandable) {
                // Set before the load so the menu built after onCreate keeps the refresh item.
                needRefreshAction = true;
                // The saved playlist is accepted for up to 86400000 ms, which is one day. While
                // track info is showing or pending, the limit is 0.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays with the saved shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio629696/playlist_27";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio629696_track_files,
                        R.array.Audio629696_track_titles,
                        R.array.Audio629696_track_descriptions,
                        R.array.Audio629696_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The list is shown at once; while the service is not bound yet, refreshList
                // leaves any auto-play for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh create while the manager is busy works the flag out here so the refresh
                // item appears; a recreated screen keeps the values restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio629696_track_types,
                        R.array.Audio629696_track_files);
            }

            // Only a running expand shows the spinner; a load in progress does not.
            if (Audio629696_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current screen orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while that info is fetched.
     * showTrackInfo moves from the second to the first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // A fresh view is inflated for each created dialog and kept in trackInfoView,
                // which onPrepareDialog and onSaveInstanceState search for the text and scroll
                // views.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save records the
                                // dialog as closed and a recreated screen does not refill it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate: no progress value is ever set on it.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling during a lookup cancels the task and removes the dialog, so a
                        // later showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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

        // The refresh item is kept only when needRefreshAction is set. Otherwise the reference is
        // cleared, so the animation calls do nothing.
        if (needRefreshAction) {
            // Kept so the animation calls can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts an animation that was requested before the menu existed.
            if (progressWhenReady) {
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

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled and the service reference dropped before the superclass
     * tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll is saved first, so restoreListScroll in refreshList returns to it
                // after PLAYLIST_EXPANDED replaces the list.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Without a playlist the item is left to the superclass.
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // The text comes from the service's current track when it has one, with the URL added
            // if the item asks for it. Otherwise it comes from our playlist's current item. An
            // empty result falls back to the app label.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Example: a service text equal to no_track adds no listening text, so only
                    // the URL of a remote item, or else the app label, is shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            // handled stays false, so the superclass also gets the shuffle items after the mode
            // has been changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop works on whatever playlist the service holds, like the stop button.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        // Items handled here skip the superclass; the rest, including the shuffle items, go on to
        // it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListScroll can bring it back.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time dialog 2 is shown and fills it from the track fields, hiding each
        // heading, line and text whose value is empty.
        if (id == 2) {
            // A dialog 2 shown while the flag is false keeps whatever texts it had.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title gets a placeholder instead of being hidden, unlike every other
                // section.
                titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each section is a heading, a divider and a text view that are shown or hidden
            // together; any missing view is skipped.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistHorizontalLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistHorizontalLine != null) {
                    artistHorizontalLine.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistHorizontalLine != null) {
                    artistHorizontalLine.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumHorizontalLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumHorizontalLine != null) {
                    albumHorizontalLine.setVisibility(View.VISIBLE);
                }

                if (albumTextView != null) {
                    albumTextView.setText(trackAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumHorizontalLine != null) {
                    albumHorizontalLine.setVisibility(View.GONE);
                }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearHorizontalLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearHorizontalLine != null) {
                    yearHorizontalLine.setVisibility(View.VISIBLE);
                }

                if (yearTextView != null) {
                    yearTextView.setText(trackYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearHorizontalLine != null) {
                    yearHorizontalLine.setVisibility(View.GONE);
                }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHorizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // trackShoutcast holds the multi-line stream statistics built in showTrackInfo; the
            // other lookups leave it empty, so the section is hidden for their tracks.
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastHorizontalLine != null) {
                    shoutcastHorizontalLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastHorizontalLine != null) {
                    shoutcastHorizontalLine.setVisibility(View.GONE);
                }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHorizontalLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionHorizontalLine != null) {
                    descriptionHorizontalLine.setVisibility(View.VISIBLE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore scroll position once laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after layout, once the text height is known.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionHorizontalLine != null) {
                    descriptionHorizontalLine.setVisibility(View.GONE);
                }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live streams fetch stream metadata unless the URL is the
            // one in lastBadHtml, in which case empty metadata is shown at once. Assets are opened
            // from the playlist folder, and other tracks are read locally. With no item, a
            // TrackInfoReset is posted.
            final AudioItem metadataTrack = trackInfoItem;
            if (metadataTrack != null) {
                if (metadataTrack.type.isLiveStream()) {
                    if (isNewHtml(metadataTrack.url)) {
                        // The same item is stored back so it stays set while the task runs;
                        // showTrackInfo, the cancel listener and onDestroy clear it.
                        trackInfoItem = metadataTrack;

                        Audio629696TrackDownloadListener callback = new Audio629696TrackDownloadListener(this, metadataTrack);
                        StreamInfoTask2 metadataTask = new StreamInfoTask2(callback);
                        // Stored before execute so cancelling dialog 3 can reach the task.
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[]{metadataTrack.url});
                        return;
                    }

                    // No network call is made, yet dialog 3 is still removed by the work
                    // showTrackInfo posts.
                    showTrackInfo(metadataTrack, ShoutcastMetadata.empty());
                    return;
                }

                trackInfoItem = metadataTrack;
                // Assets and every other non-live track share this callback; only the task that
                // reads the track differs.
                Audio629696TrackInfoLoadedCallback callback = new Audio629696TrackInfoLoadedCallback(this, metadataTrack);
                if (metadataTrack.isAsset()) {
                    AssetInfoTask metadataRetriever = new AssetInfoTask(callback);
                    trackInfoTask = metadataRetriever;
                    try {
                        String url = metadataTrack.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the url as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, which lands in the catch below.
                        metadataRetriever.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Both fields are cleared before posting, so cancelling dialog 3 no longer
                        // targets the failed task.
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio629696ShowTrackInfoRunnable(this, metadataTrack));
                        }
                    }
                    return;
                }

                // Anything that is neither live nor an asset goes to StreamInfoTask with its URL.
                StreamInfoTask metadataRetriever = new StreamInfoTask(callback);
                trackInfoTask = metadataRetriever;
                metadataRetriever.execute(new String[]{metadataTrack.url});
                return;
            }

            // Reached only when trackInfoItem was null as dialog 3 was shown.
            if (handler != null) {
                handler.post(new Audio629696TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries for the current modes, read the same way as the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry, matching the toggle in
                // onClick.
                MenuItem menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode check the off entry.
                int check = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        check = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        check = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(check);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones set in setSoundWithPermission, and a denial sets nothing. The
     * pending code and track are cleared for every result, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is still set here; it is cleared only after the switch.
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status expands again, and a
     * SAVED status loads the saved file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A non-expandable playlist, built from resources, is kept as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio629696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is one day, the same limit onCreate uses when no info dialog is
                // involved.
                loadPlaylistFromFile(86400000L);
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

    /**
     * Marks a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running or pending; onCreate treats its presence as a
        // pending info dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll is captured only while the info dialog shows. Otherwise the key is not
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate restore the title text before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds on every start while unbound; onStop unbinds, so the cache connection lasts from
        // start to stop.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // The default category is listed so broadcasts that carry it still match; an intent
            // with any other category would not.
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first is still connecting; onStop
        // clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop; the
        // null checks keep those calls paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the service connects this shows the no-track state; onServiceConnected refreshes
        // it once bound.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            // audioCacheService keeps its reference after the unbind.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio629696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The pass checks isCancelled between tracks, so it ends at the next track and skips
            // its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // audioService is not nulled here; onDestroy does that.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of 0xffffffff means none was found, and the controls bar keeps its background. The
     * content colour is always passed on to applyThemeColors, where that same value means "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contentColor) {
        if (swatch != 0xffffffff) {
            swatchColor = swatch;

            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(contentColor);
    }

    /**
     * Does not call the superclass, so its handling of this hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, the layout that the findViewById calls in onCreate search.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives the manager's results; each action is matched by string and handled in its own
     * branch, which then returns.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // matchesActive is worked out against the old playlist before it is replaced. A
                // service that was playing our previous list, or had none, gets the new one. The
                // saved repeat and shuffle modes override the ones in the loaded file.
                boolean matchesActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The playlist comes from the manager's static slot, not from the intent; an empty
                // slot leaves the screen unchanged.
                Playlist loaded = Audio629696_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after playlist already points at the loaded list.
                    showTrackInfoPlaylistMerge(playlist);

                    // refreshList also runs any pending auto-play now that a playlist exists.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again right after loading. The expanded branch below does not save,
                    // since the manager was told to save after expanding.
                    savePlaylist();

                    if (matchesActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Re-reads the seek bar, times and buttons against the new list.
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // A saved playlist that is missing or too old leads to a full expand.
            if ("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same test as in the loaded branch, worked out before playlist is replaced.
                boolean matchesActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio629696_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    showTrackInfoPlaylistMerge(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the loaded branch, no savePlaylist, updatePlayerUi or blink check
                    // follows here.
                    if (matchesActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the slot was empty.
                stopRefreshAnimation();
                return;
            }

            if (!"com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.rentafen.fayrouz.fai_rouz.Audio629696.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException. Only ERROR_EXPANDING has any effect.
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
    }

    /**
     * Any cache broadcast redraws every row; the intent's contents are not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the player service's local broadcasts into control updates, with one branch for each
     * action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless our playlist is the one the service plays.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

                // A missing state text makes valueOf throw NullPointerException, and an unknown
                // one throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            // Shows the service's text as soon as a track starts loading.
                            setStatusText(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, as if already playing.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Keep a status message that explains why playback stopped
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi restarts the once-a-second progress loop, which ended at
                        // the last pause or stop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The time blinks while paused; Preparing, Playing and Stopped all stop the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update adapter to show newly playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped after onStop has dropped seekBar; SEEK_POSITION reads 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text shows no_track. While stopped with a status other than no_track, the new
            // text is blanked.
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setStatusText(text);
                return;
            }

            if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (error != null) {
                    // updatePlayerUi keeps this text rather than replacing it with the service's
                    // title.
                    setStatusText(error);
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it without a null check.
         */
        Audio629696 owner;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Read once per pass, so a change during the loop takes effect on the next run.
                boolean keepOffline = NetworkUtils.isStorageAvailable();
                boolean autoQueue = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When our list is not the active one, currentTrack is AudioItem.empty(), and
                    // isCurrent is only acted on together with matchesActive.
                    boolean matchesActive = owner.playlist
                            .isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem currentTrack = matchesActive ? owner.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String key = track.url;

                            boolean isCurrent = track.isSameTrack(currentTrack);

                            // Only tracks the cache service already knows are checked against
                            // their files.
                            if (owner.audioCacheService.contains(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                // A pinned item stays pinned only when offline keeping is on and
                                // its file still exists. A downloaded unpinned item becomes pinned
                                // under the same test, or else drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepOffline && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        owner.audioCacheService
                                                .setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-queue on, queued tracks that are downloadable and not
                                // live are handed to the download queue again. A PLAYING or
                                // STREAMING record that is not the service's current track is set
                                // to STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesActive || !isCurrent)) {
                                    owner.audioCacheService
                                            .setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused.
                            if (matchesActive && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(key,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;

                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (keepOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                        // continue skips the changed flag, so a file that is still
                                        // in place does not trigger a redraw.
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                // Every path that reaches this line changed the record, so changed
                                // is set once here.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
