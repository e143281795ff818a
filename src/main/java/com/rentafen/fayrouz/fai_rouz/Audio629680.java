/*
 * Shows one playlist of audio tracks as a scrolling list above a transport bar, and controls
 * playback through a bound AudioService while a bound AudioCacheService handles downloads. The
 * playlist is built straight from resource arrays or, when it is expandable, is loaded, expanded
 * and saved by Audio629680_PlaylistManager, which reports back through local broadcasts. Receivers
 * for those broadcasts and for audio and cache events are registered in onStart and removed in
 * onStop. Playback starts only once both a playlist and a bound service exist, so refreshList and
 * the service connection each check for the other. Each track's context menu can set sounds after
 * permission checks, share text, manage the cache and show track info in managed dialogs fed by
 * background metadata tasks.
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

public class Audio629680 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The file name the playlist manager loads from and saves to. The LOAD, EXPAND and SAVE
     * intents and the load PendingIntent built for cached auto-play all pass this same name, so
     * they all refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio629680_playlist.json";
    /**
     * Right after the cache service binds, it merges this file into the cache that was just
     * selected with DOWNLOAD_CACHE.
     */
    private static final String CACHE_FILENAME = "Audio629680_cache.dat";
    private static final String DOWNLOAD_CACHE = "audio_cache.dat";
    /**
     * Preferences under this name hold only the shuffle and repeat modes. The list scroll index,
     * player state and current track go to the activity's own getPreferences store instead, so the
     * two groups of keys live in separate files.
     */
    private static final String PREF_NAME = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Evaluates to "Audio629680/playlist_12". Both the playlist built from resources in onCreate
     * and the expander in startPlaylistExpand use it as the playlist path.
     */
    private static final String PLAYLIST_ID = "Audio629680/playlist_" + String.valueOf(12);
    /**
     * Holds 1, the same value as RINGTONE_CONTEXT_GROUP. The notification and alarm groups
     * continue the sequence at 2 and 3, which is how onRequestPermissionsResult maps
     * FILE_PERMISSION_REQUEST plus 0, 1 or 2 back to a sound type.
     */
    private static final int FILE_PERMISSION_REQUEST = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only for this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id while the item id
     * carries the track position, so every group value must stay distinct. The first three also
     * serve as permission request codes in saveToSettings.
     */
    private static final int RINGTONE_CONTEXT_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_GROUP = 2;
    private static final int ALARM_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_GROUP = 6;
    /**
     * Playback and cache group ids handled in onContextItemSelected. MUSIC_CONTEXT_PLAY and
     * MUSIC_CONTEXT_PLAY_AND_CACHE take the same branch.
     */
    private static final int MUSIC_CONTEXT_PLAY = 14;
    private static final int MUSIC_CONTEXT_PAUSE = 16;
    private static final int MUSIC_CONTEXT_STOP = 17;
    private static final int MUSIC_CONTEXT_REWIND = 18;
    private static final int MUSIC_CONTEXT_PLAY_AND_CACHE = 15;
    private static final int CACHE_CONTEXT_CACHE = 11;
    private static final int CACHE_CONTEXT_CANCEL = 13;
    private static final int CACHE_CONTEXT_DELETE = 19;
    private static final int CACHE_CONTEXT_QUEUE = 12;
    /**
     * Intent actions for AudioCacheService and AudioService, used when the cache service is not
     * bound and when building the auto-play intent for a cached download.
     */
    private static final String CACHE_DELETE_ACTION = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE";
    private static final String CACHE_DOWNLOAD_ACTION = "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_PLAY_ACTION = "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY";

    /**
     * Managed dialog ids passed to showDialog and removeDialog and built in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static boolean featureEnabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * -1 means the app name resource is not resolved yet. onCreate fills it in once, and share
     * messages fall back to that name.
     */
    int appNameResId = -1;
    /**
     * onStart overwrites this with the podcast preference each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    // 0xDFFFFFFF until a theme colour is applied
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyTheme derives it from primaryColor, so
     * both start with the same value.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time while a connection is still pending. onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These two fields request auto-play once. autoPlayOnStart asks for track 0, and autoPlayTrack
     * asks for a specific index, with -1 meaning none. refreshList or onServiceConnected,
     * whichever runs while both a playlist and a service exist, consumes and clears them.
     */
    private boolean autoPlayOnStart;

    private int autoPlayTrack = -1;

    /**
     * These flags are kept across recreation in onSaveInstanceState. startProgressPending records
     * a spinner request made before the refresh menu item existed, and onCreateOptionsMenu replays
     * it.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean startProgressPending;

    private boolean retainingInstance;

    /**
     * -1 in both fields means no sound request is waiting. They are set together before a
     * permission prompt and cleared together on denial, cancel or completion, so the permission
     * and activity-result callbacks know which track and sound type to apply.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after a recreation.
     */
    int trackInfoScrollY;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Visibility that the next blink tick will apply to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    /**
     * Display rotation read once in onCreate; nothing in the code shown reads it afterwards.
     */
    private int displayRotation = -1;

    private Playlist playlist;
    /**
     * Compared against a live stream's url by isNewBadHtml. A stream fetches fresh metadata only
     * when its url differs from this value, and the value survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * These fields hold the text shown in the track info dialog and whether that dialog is open.
     * They are saved and restored across recreation, so onPrepareDialog can refill the dialog
     * without fetching again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info has been requested. It is set before showDialog(GET_TRACK_INFO_DIALOG),
     * read in onPrepareDialog to start the right task, cleared when info is shown or cancelled,
     * and parcelled into the saved state.
     */
    AudioItem pendingItem;

    /**
     * Created on the thread that constructs the activity. Metadata callbacks post dialog work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The running metadata task, if any. Dialog cancel and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * Last text passed to setTrackTitle, so checks against the no_track string still work while
     * the title view is null. It is saved in the instance state.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private AudioService service;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoader cacheLink;
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs when AudioService binds. It takes the service from the binder, reconciles the service's
     * playlist with this screen's, fires any pending auto-play, and redraws the seek bar and mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is read from serviceRef on the binder; when that yields null,
            // only updateSeekBar and the indicators run.
            Audio629680.this.service = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is paused on this playlist, the current time starts blinking right
            // away instead of waiting for the next state broadcast.
            if (Audio629680.this.service != null && isPlayingThisPlaylist()
                    && Audio629680.this.service.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && Audio629680.this.service != null) {
                Playlist servicePlaylist = Audio629680.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this same playlist, the activity adopts the
                    // service's instance so the list shows the service's current index and state.
                    // If the service has no tracks, it is given this playlist instead. Both paths
                    // reset startIndex and turn auto-play off.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Audio629680.this.service.startIndex = 0;
                        Audio629680.this.service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    Audio629680.this.service.setPlaylist(playlist);
                    Audio629680.this.service.startIndex = 0;
                    Audio629680.this.service.setAutoPlay(false);
                }

                AudioService boundService = Audio629680.this.service;
                // A new track may start only when the service is stopped, or paused on a different
                // playlist. For example, if the service is paused on this same playlist,
                // startAllowed is false, so returning to the screen does not restart that track.
                boolean startAllowed = boundService.isStopped() ||
                        (boundService.isPaused() && !playlist.isSamePlaylist(boundService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    // The pending auto-play request is cleared even when it was not allowed to
                    // start, so it fires at most once per launch.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (startAllowed) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators read the saved modes, which may differ from the playlist just adopted
            // from the service.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds. It calls selectCache with DOWNLOAD_CACHE first and then
     * mergeCache with this activity's CACHE_FILENAME, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(DOWNLOAD_CACHE);
            cacheService.mergeCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops cacheLink along with the bound flag.
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Each tick shows or hides the current-time view, and the next tick reverses it. stopBlink
     * forces the view visible again, so it never stays hidden after blinking stops.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the current-time text. It reschedules
     * itself every 1000 ms only while the service reports playing, so the loop ends on its own
     * after a pause or stop. A position of -1 means no position and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from a track's tags. For example, title "Song", artist "A", no album and
     * year "1970" gives "Song (A, 1970)". A remote item then gets " " plus its url appended. An
     * item with no title falls back to its url, and a null item gives an empty string. The result
     * is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // present; a title with no tags stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Remote items have their url appended so the person receiving the share can open
                // the stream.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.url;
                }
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on
     * storage and with what the service is playing. The caller learns whether anything changed
     * through the Boolean result. The loop checks isCancelled on every item, so cancel(true) from
     * onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio629680 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // The first flag comes from NetworkUtils.isStorageAvailable and gates every
                // file-exists check. The second comes from isDownloadAllowed and decides whether
                // queued items may start downloading now.
                boolean pinned = NetworkUtils.isStorageAvailable();
                boolean downloadQueued = NetworkUtils.isDownloadAllowed();

                if (activity.service != null) {
                    // Items count as the service's current track only when the service holds this
                    // same playlist. Otherwise the item is compared against AudioItem.empty(),
                    // which leaves currentTrack false for every item.
                    boolean inService = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem serviceItem = inService ? activity.service.getCurrentItem() : AudioItem.empty();

                    int trackcount = activity.playlist.size();
                    for (int i = 0; i < trackcount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean currentTrack = item.isSameTrack(serviceItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean cached;

                                // There are two repairs. A record flagged as downloaded whose file
                                // is missing, or whose storage is unavailable, loses the flag. A
                                // record in the DOWNLOADED state without the flag gains it when
                                // the file exists, and otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    cached = (pinned && activity.isCached(cacheItem.fileName));

                                    if (!cached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = (pinned && activity.isCached(cacheItem.fileName));

                                    if (cached) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only for cacheable, non-live items. A
                                // PLAYING or STREAMING mark left on any item other than the
                                // service's current track is reset to STOPPED, so at most that one
                                // item keeps a playback state.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inService || !currentTrack)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused. When it is stopped, its record is
                            // left as it is.
                            if (inService && currentTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the file checks run; queued downloads and
                    // playback states are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean cached = (pinned && activity.isCached(cacheItem.fileName));

                                    if (!cached) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = (pinned && activity.isCached(cacheItem.fileName));
                                    if (cached) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Records the request so that permission callbacks can resume it, then checks storage write
     * permission. If the permission is missing, it either explains first and then asks, or asks
     * directly, with requestCode set to the menu group. If the permission is already held, it
     * applies the sound at once and clears the pending fields.
     */
    private void saveToSettings(int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode rather
                                        // than the method argument, because the dialog answers
                                        // after this method has returned.
                                        ActivityCompat.requestPermissions(Audio629680.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Group 1 maps to ringtone, 2 to notification and 3 to alarm; any other code does
            // nothing beyond clearing the pending fields.
            switch (requestCode) {
                case RINGTONE_CONTEXT_GROUP:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CONTEXT_GROUP:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT_GROUP:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is passed in
     * milliseconds; callers pass 86400000, which is 24 hours, or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.LOAD", null, this, Audio629680_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. With metadata, the title
     * becomes the item title, two line separators and the song title, and the stream section lists
     * online status, listeners, peak, maximum and bitrate. Without metadata, or with
     * ShoutcastMetadata.empty(), only the plain title is set and the stream section is left empty.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastMetadata meta) {
        if (meta != null && meta != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            if (meta.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + meta.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = ((meta.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            status = status + newLine +
                    getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, meta.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, meta.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, meta.bitrate);
            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for any freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target for the metadata tasks. It clears the pending request at once, then posts
     * the dialog work to the handler, where it drops the progress dialog, fills the fields, resets
     * the scroll to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta) {
        pendingItem = null;
        metadataTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    applyTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Readable name of a RingtoneManager sound type for toasts. Only the ringtone, notification
     * and alarm types are accepted; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    /**
     * Reports whether a phone radio exists. A missing TelephonyManager also counts as available,
     * so only a reported PHONE_TYPE_NONE blocks ringtone options.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean available = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return available;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; a read-only mount counts as
     * unavailable.
     */
    private static boolean hasExternalStorage() {
        boolean hasStorage = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            hasStorage = true;
        }
        return hasStorage;
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so this is always true there. From
     * API 23 on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The result returns to onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST,
     * which retries through saveToSettings. A negative answer or a cancel clears the pending
     * fields.
     */
    private void showWriteSettingsDialog(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A
     * back-press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts SetRingtoneService with the item, playlist folder and sound type, after these checks
     * in order: external storage mounted, playlist present, index valid, item present, item not a
     * live stream, and a phone radio present when the type is ringtone. Each failed check shows a
     * toast.
     */
    private void setAsSound(int itemIndex, int type) {
        if (hasExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds pass even without a phone radio; only a
                    // ringtone needs isPhoneAvailable.
                    if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes text into the time_total view, looking the view up on first use. Callers pass the
     * formatted track duration or 0:00.
     */
    private void setCurrentTitle(String title) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Updates statusText even when the title view cannot be found, so later checks against it stay
     * consistent with the text requested.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands a freshly built playlist to the manager through setCurrentPlaylist before starting the
     * EXPAND action, so the service finds it already set. The intent carries the resource array
     * ids for files, titles, descriptions and types, and asks the manager to save after expanding.
     * The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio629680_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio629680_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629680_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629680_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629680_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629680_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, or hands the current playlist to the existing
     * adapter, then restores the saved scroll index. After that it fires any pending auto-play
     * under the same rule as onServiceConnected: only when the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629680));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = (playlist.isSamePlaylist(service.getPlaylist()));

                if (service.isStopped() ||
                        (service.isPaused() && !servicePlaylistMatches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean servicePlaylistMatches = (playlist.isSamePlaylist(service.getPlaylist()));

                if (service.isStopped() ||
                        (service.isPaused() && !servicePlaylistMatches)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Moves the playlist cursor to trackIndex, then sends the service a play intent with
     * TRACK_INDEX. This happens only when the adapter has an item there and a service reference
     * exists. The service's playlist is replaced first, so the index refers to this list.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // While unbound, the intent binds as well. When already bound, the seek bar is
                // refreshed at once, because no connection callback will follow to do it.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode name, defaulting to SEQUENTIAL. Enum.valueOf throws if the
     * stored string is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Same as getSavedShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Tints the shuffle indicator with primaryColor when shuffling and secondaryColor otherwise.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = secondaryColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and shuffles it when turning shuffle on. It then
     * updates the service's playlist, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is shuffled separately only when there is no local playlist or
            // hasSameOrder reports a different order. A list already in the local playlist's order
            // is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        setShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before onPrepareOptionsMenu
                // or any later getShuffleMode reads it.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Chooses the repeat icon and tint. ALL_TRACKS and ONE_TRACK use primaryColor with their own
     * icons, while OFF uses the plain repeat icon tinted with secondaryColor.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = secondaryColor;

            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, redraws the indicator and saves
     * the mode. The toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        setRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the current-time view is not yet known. Otherwise it stops the ticks and
     * forces the view visible, in case the last tick hid it.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventAction() {
        return ("Audio".toLowerCase() + "_event");
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. Everything goes to the activity's own
     * preferences, which restoreScroll reads back.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row index, or to 0 when none is saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when the bound service holds the same playlist as this screen; most controls and
     * broadcast handling depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * Before onCreateOptionsMenu has run, refreshMenuItem is null, so the request is remembered in
     * startProgressPending and replayed once the menu exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Looks the seek bar up again, then picks one of two states. If this playlist is playing in
     * the service, it enables seeking and fills in duration, position and title, and starts
     * progressUpdater while playing. Otherwise it disables the bar, zeroes the times, shows
     * no_track, stops blinking and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the current text is no_track, so an error message set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    String current;
                    int position = service.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    int duration = service.getDuration();
                    String total = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setCurrentTitle(total);

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while this playlist is the one playing, but the
                // time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }
                });
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setCurrentTitle("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThis = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current playlist on the manager before starting SAVE, because the service reads it
     * from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.SAVE", null, this, Audio629680_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio629680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio629680_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Resolves the given name to a path through the cache service and reports whether that file
     * exists. It is false without a bound cache service or with a null or empty name.
     * CacheSyncTask passes each record's fileName.
     */
    private boolean isCached(String url) {
        boolean isCached = false;

        if (cacheService != null && url != null && url.length() > 0) {
            String path = cacheService.getPath(url);
            File file = new File(path);
            isCached = file.exists();
        }

        return isCached;
    }

    /**
     * True for any non-null url that differs from the last one recorded, including when nothing
     * has been recorded yet.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Gives the service a newly loaded playlist while keeping its playback position. If the
     * service's list matches neither the current nor the new playlist, nothing changes. Otherwise
     * the index of the service's current track is carried over, and the service's state is copied,
     * before the swap.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the new playlist is searched for that item, then for
                    // its url. For example, a track at index 5 that moved to 2 ends up with index
                    // 2, and a track that is missing leaves the index unchanged.
                    int idx = servicePlaylist.getCurrentIndex();
                    boolean match = (idx != -1 && AudioItem.areSame(servicePlaylist.getItem(idx), service.getCurrentItem()));

                    if (!match) {
                        idx = -1;
                        AudioItem serviceTrack = service.getCurrentItem();

                        if (serviceTrack != null) {
                            idx = newPlaylist.indexOf(serviceTrack);
                            if (idx == -1) {
                                idx = newPlaylist.indexOf(serviceTrack.url);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                newPlaylist.playerState = service.getState();
            }

            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast instance, so a quick series of messages replaces the visible text instead
     * of queueing several toasts.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position and current track are written on every pause, so restoreScroll in a
        // later refreshList can return to them.
        super.onPause();
        saveScroll();
        retainingInstance = false;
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
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stores the pending info request, the last url checked by isNewBadHtml, the dialog text and
     * its scroll offset, and the refresh and spinner flags, so onCreate can rebuild the same state
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the earlier value of trackInfoScrollY is kept but not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {    // Called when the user presses the Home button.

    }

    /**
     * When the user comes back to an expandable playlist, it is refreshed according to the
     * manager's stored status. An expanded status expands again, and a saved status reloads the
     * file if it is no older than 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio629680_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * On return from the system write-settings screen, the pending sound request resumes through
     * saveToSettings, which may then ask for storage permission. If write access is still denied,
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveToSettings(pendingRequestCode, pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone, notification and alarm groups that
     * saveToSettings used. Only a granted first result applies the sound. The pending fields are
     * cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case FILE_PERMISSION_REQUEST + 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case FILE_PERMISSION_REQUEST + 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged, and the body text colour is
     * always passed on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int rgbBodyText) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(rgbBodyText);
    }

    /**
     * Picks primaryColor, from the toolbar theme when bodyTextColor is -1 and from the given
     * colour otherwise. secondaryColor is derived from it through the toolbar theme's inactive
     * colour. Play, pause, prev, next, title and times get the primary colour, and the shuffle and
     * repeat indicators the secondary one.
     */
    private void applyTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            primaryColor = bodyTextColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, primaryColor);
        }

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

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Binds the audio and cache services unless already bound, and registers the four local
     * receivers only when their fields are null. This keeps the work paired with onStop, which
     * unregisters them and nulls the fields. It ends with updateSeekBar so the controls match the
     * service state at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        PlayerType podcastPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = podcastPlayerType;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 goes only into bindService here, not
            // startService; a service created by BIND_AUTO_CREATE lives while bound.
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters every receiver and drops cached
     * view references, so onStart can set everything up again cleanly.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio629680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The metadata task is cancelled and the service reference dropped before the activity goes
     * away, so a late callback finds no pending item.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the transport bar, wires the buttons and list, and restores saved state. It reads
     * auto-play requests from the launch intent and starts loading the playlist. The activity also
     * receives cache status broadcasts while visible, but onStart registers those after this
     * method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio629680_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own layout file rather than
            // taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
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
        if (pauseButton  != null) {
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // true while the track info dialog is shown or still being prepared
        boolean trackInfoPending = false;

        // On recreation, an open info dialog or a pending info fetch both count as track info in
        // progress, which later forces a fresh load of the playlist file.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a fresh launch that did not come from a notification, so
        // rotation or returning from the player notification never starts playback by itself.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable playlist is loaded from file, with a 24-hour
        // maximum age, or 0 while track info is in progress. A fixed playlist is built from the
        // resource arrays at once. If the manager is busy, its result broadcast will arrive later,
        // and only the flags and spinner are set here.
        if (!Audio629680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629680_track_types, R.array.Audio629680_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                expander = expander.withResources(this, R.array.Audio629680_track_files, R.array.Audio629680_track_titles, R.array.Audio629680_track_descriptions, R.array.Audio629680_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio629680_track_types, R.array.Audio629680_track_files);
            }

            if (Audio629680_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Checks the submenu item that matches the current saved shuffle and repeat modes each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMode = shuffleMenuItem.getSubMenu();
            if (shuffleMode != null) {
                int modeMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleMode.findItem(modeMenuItemId);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem modeMenuItem = subMenu.findItem(modeMenuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is shown as an action, the share item always sits in the toolbar with the
        // share icon; otherwise it is removed from the menu.
        if (shareAsAction) {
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

        // The refresh item exists only for expandable playlists. Keeping a reference to it lets
        // showRefreshSpinner replace it with a progress bar, and any spinner requested earlier is
        // applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it. OK or cancel only clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;
        ProgressDialog pd;

        switch (id) {
            case TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running metadata task, forgets
                // the pending item and removes the dialog, so the next request builds a new one.
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                };
                pd.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    /**
     * Before the info dialog shows, each section (artist, album, year, stream status, description)
     * is shown with its text only when that field is non-empty, and hidden with its heading and
     * divider otherwise. Before the progress dialog shows, the metadata fetch for pendingItem is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistInfo != null) {
                            artistInfo.setText(trackInfoArtist);
                            artistInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) artistTitle.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistInfo != null) artistInfo.setVisibility(View.GONE);
                    }
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumInfo != null) {
                            albumInfo.setText(trackInfoAlbum);
                            albumInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) albumTitle.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumInfo != null) albumInfo.setVisibility(View.GONE);
                    }
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearInfo != null) {
                            yearInfo.setText(trackInfoYear);
                            yearInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) yearTitle.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearInfo != null) yearInfo.setVisibility(View.GONE);
                    }
                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastInfo != null) {
                            shoutcastInfo.setText(trackInfoShoutcast);
                            shoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastInfo != null) shoutcastInfo.setVisibility(View.GONE);
                    }
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionInfo != null) {
                            descriptionInfo.setText(trackInfoDescription);
                            descriptionInfo.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out and the view knows its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionInfo != null) descriptionInfo.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream, metadata is fetched only when isNewBadHtml reports
                        // its url as new. Otherwise the info dialog opens at once with empty
                        // stream metadata.
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            Audio629680TrackDownloadListener completionListener = new Audio629680TrackDownloadListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(completionListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final Audio629680TrackInfoLoadedCallback completionListener = new Audio629680TrackInfoLoadedCallback(this, item);
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "music" and url "a.mp3" open "music/a.mp3". An
                        // IOException drops the request and posts a runnable that shows the info
                        // dialog without metadata.
                        if (item.isAsset()) {
                            String path;
                            AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                            metadataTask = assetTask;
                            try {
                                path = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio629680ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their url read
                            // by StreamInfoTask.
                            StreamInfoTask localTask = new StreamInfoTask(completionListener);
                            metadataTask = localTask;
                            localTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is removed with a toast. The removal is posted so it runs after prepare
                    // returns.
                    if (handler != null) {
                        handler.post(new Audio629680TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Each menu item carries the track position as its item id and the action as its group id, set
     * in onCreateTrackContextMenu. An id of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem menuItem;
        Intent shareIntent = null;
        Intent ntent;
        int position = item.getItemId();

        if (position == -1) {
            return(super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_CONTEXT_GROUP:
                if (playlist != null) {
                    menuItem = playlist.getItem(position);

                    if (menuItem != null) {
                        pendingItem = menuItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }

                break;
            case RINGTONE_CONTEXT_GROUP:
                if (ringtoneEnabled) {
                    // Sound items first need write-settings access, through the system screen when
                    // it is missing. saveToSettings then handles the storage permission before
                    // applying the sound.
                    if (canWriteSettings()) {
                        saveToSettings(RINGTONE_CONTEXT_GROUP, position);
                    } else {
                        showWriteSettingsDialog(RINGTONE_CONTEXT_GROUP, position);
                    }
                }
                break;
            case NOTIFICATION_CONTEXT_GROUP:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveToSettings(NOTIFICATION_CONTEXT_GROUP, position);
                    } else {
                        showWriteSettingsDialog(NOTIFICATION_CONTEXT_GROUP, position);
                    }
                }
                break;
            case ALARM_CONTEXT_GROUP:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveToSettings(ALARM_CONTEXT_GROUP, position);
                    } else {
                        showWriteSettingsDialog(ALARM_CONTEXT_GROUP, position);
                    }
                }
                break;
            case SHARE_CONTEXT_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        menuItem = playlist.getItem(position);
                        if (menuItem != null) {
                            // The share text comes from buildNowPlayingText for the chosen track,
                            // with the app name as a fallback for an empty string.
                            String message = buildNowPlayingText(menuItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            shareIntent = sendIntent;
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
            // Queues a download that starts playback when it finishes. The auto-play PendingIntent
            // targets AudioService with the track index, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist file. It goes to the bound cache service, or
            // is sent as a DOWNLOAD intent when that service is not bound.
            case CACHE_CONTEXT_CACHE:
                if (playlist != null) {
                    menuItem = playlist.getItem(position);
                    if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                        // The auto-play and load PendingIntents each get a fresh request code from
                        // RequestCodes, so they do not replace each other or earlier ones.
                        int id = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = menuItem.title;
                        Intent playIntent = new Intent(AUDIO_PLAY_ACTION, null, this, AudioService.class);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629680_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio629680_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(menuItem.url, false, true, autoPlayPendingIntent);
                            } else {
                                ntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                ntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", menuItem.url);
                                ntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                ntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(ntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Queues a plain download without auto-play, directly through the bound cache service
            // or by a DOWNLOAD intent with AUTOPLAY false.
            case CACHE_CONTEXT_QUEUE:
                if (playlist != null) {
                    menuItem = playlist.getItem(position);
                    if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            ntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            ntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", menuItem.url);
                            ntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(ntent);
                        } else {
                            cacheService.startDownload(menuItem.url);
                        }
                    }
                }

                break;
            case CACHE_CONTEXT_CANCEL:
                if (playlist != null && cacheService != null) {
                    menuItem = playlist.getItem(position);
                    if (menuItem != null) {
                        cacheService.cancelDownload(menuItem.url);
                    }
                }

                break;
            case MUSIC_CONTEXT_PLAY:
            case MUSIC_CONTEXT_PLAY_AND_CACHE:
                playTrack(position);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case MUSIC_CONTEXT_PAUSE:
                // Pause and stop are sent only when the chosen row is the current track of the
                // playlist the service is playing; other rows are ignored.
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    ntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(ntent);
                }

                break;
            case MUSIC_CONTEXT_STOP:
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    ntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(ntent);
                }

                break;
            // For the track now playing in the service, this seeks to 0 and also clears its cached
            // progress. For any other track, only the cached progress is reset, which needs the
            // cache service. The list is redrawn only when something was reset.
            case MUSIC_CONTEXT_REWIND:
                if (service != null && playlist != null) {
                    boolean update = false;

                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }

                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Removes the track's cached file through the bound cache service, or sends a DELETE
            // intent when that service is not bound.
            case CACHE_CONTEXT_DELETE:
                if (playlist != null) {
                    menuItem = playlist.getItem(position);
                    if (menuItem != null) {
                        if (cacheService == null) {
                            ntent = new Intent(CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            ntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", menuItem.url);
                            startService(ntent);
                        } else {
                            cacheService.deleteFromCache(menuItem.url);
                        }
                    }
                }

                break;
            default:
                return(super.onContextItemSelected(item));
        }

        return true;
    }

    /**
     * A row tap plays that track; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds a track's menu for a valid index. A ringtone item is added only when a phone radio
     * exists, and download, cancel and delete items only for cacheable tracks. Every item's id is
     * the position, so onContextItemSelected can find the track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(RINGTONE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(NOTIFICATION_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(ALARM_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(SHARE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_share);
                }

                if (item != null && item.isCacheable()) {
                    menu.add(CACHE_CONTEXT_QUEUE, position, 0, R.string.audio_context_menu_download);
                    menu.add(CACHE_CONTEXT_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(CACHE_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        Intent intent;
        String message;

        switch (item.getItemId()) {
            case R.id.stop:
                if (service != null) {
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }

                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave success false, so the result comes from the superclass
                // handler.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            // Repeat items apply only with a playlist loaded; without one, the superclass handler
            // decides the result.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }

                break;
            // A manual refresh saves the scroll position first, so the list can return to it after
            // the expanded playlist arrives.
            case R.id.refresh:
                saveScroll();
                startPlaylistExpand();

                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // The share text uses the service's now-playing text, skipping no_track, plus the url
            // for remote items. Without a service track it is built from the playlist's current
            // item, and the app name is the last fallback.
            case R.id.share:
                AudioItem nowPlaying = null;
                message = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    nowPlaying = service.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlaying.url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        nowPlaying = playlist.getCurrentItem();
                        message = buildNowPlayingText(nowPlaying);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                success = false;
                break;
        }

        return(success || super.onOptionsItemSelected(item));
    }

    /**
     * Handles playback broadcasts from AudioService, but only while the service holds this
     * screen's playlist. Otherwise the controls are left as they are for the other player.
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

                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws for anything else. Each state sets the buttons, the blink and the
                // progress, and the list is redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop, a real track title is cleared to blank, while the no_track text is
                    // left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track. A non-empty text arriving while the
                // service is stopped and a title is shown is replaced by a blank, matching what
                // the Stopped state handler does.
                String trackTitle = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Any cache status, download or delete broadcast redraws the whole list, so rows show the
     * current cache state.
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
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this screen's list,
     * keeps the saved modes and is merged into the service. A load failure triggers an expand, and
     * an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // merge is decided before playlist is replaced, so it compares the service's list
                // with the previous playlist. The modes are read first for the same reason, since
                // getRepeatMode and getShuffleMode can fall back on the playlist.
                boolean merge = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again here, while an expanded one is not, because
                    // the EXPAND request already asks the manager to save after expanding.
                    savePlaylist();
                    // When the service had no playlist or held the previous version of this one,
                    // it is moved onto the new instance even if mergePlaylist returned early.
                    if (merge) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBar();
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt through an expand, which shows
                // the spinner until it finishes.
                startPlaylistExpand();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean merge = (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio629680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());
                    if (merge) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // handling here, to take down the refresh spinner.
                String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the transport buttons. Play sends the playlist's current index to the service, or 0
     * with no playlist. Prev and next go to the service while it plays this playlist, and
     * otherwise only move the local cursor and redraw. The repeat button cycles OFF, then
     * ONE_TRACK, then ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (service != null) {
                    // The service takes this playlist before the play intent, so TRACK_INDEX
                    // refers to this list and not to whatever the service held before.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
