/*
 * Shows an audio playlist in a RecyclerView, sends play, pause, stop, seek and skip commands to
 * AudioService as intents, and mirrors the service's state back into a seek bar, time labels,
 * title and play/pause buttons. The playlist is either built in memory from resource arrays or
 * loaded and expanded by Audio629702_PlaylistManager, whose results come back as local broadcasts.
 * onStart binds AudioService and AudioCacheService and registers four receivers, and onStop undoes
 * each step. Shuffle and repeat modes live in SharedPreferences and are pushed to both the
 * activity's playlist and the service's. Context menu actions pass through permission steps before
 * setting ringtones, and background tasks fetch track info for a dialog.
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
 * The activity passes itself to PlaylistAdapter three times, as context, track click listener and
 * context menu listener. Row taps therefore arrive in onTrackClick and row long-presses in
 * onCreateTrackContextMenu. The transport buttons and mode indicators share the single onClick
 * below.
 */
public class Audio629702
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the resource id has not been looked up yet. onCreate fills it from AppInfo, and the
     * share actions use it for the app-name fallback text when no track can be described.
     */
    int appNameResId = -1;

    /**
     * Each request code names one RingtoneManager sound type. requestStorageThenSet,
     * onActivityResult and onRequestPermissionsResult all map the code back to that type, so all
     * three places must change together if a code is added.
     */
    private final static int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * These two fields hold a pending "set as sound" request while a dialog, the system permission
     * prompt or the WRITE_SETTINGS screen is on top. -1 in either field means nothing is pending.
     * onActivityResult resumes the request only when both fields are set, and every finishing or
     * cancelling path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * This default is overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a quick series of mode changes replaces the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * These are only starting values. applyThemeColors replaces both colours from the header
     * colour or the toolbar theme before the controls are tinted.
     */
    private int activeColor = -536870913;
    private int swatchColor;
    private int inactiveColor = -536870913;

    /**
     * Both fields are static, so every instance of this activity shares them. parentChecker
     * answers isParentReachable.
     */
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy. Nearly every
     * command path checks it for null first, because until binding completes no service is
     * available.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceStarting is raised before bindService and lowered only in onStop. It keeps onStart
     * and playTrack from binding a second time while the first binding's callback is still
     * pending.
     */
    private boolean serviceStarting = false;
    /**
     * These switches decide which context menu entries exist and whether the share action is
     * pinned to the toolbar. onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    /**
     * A receiver field is null exactly when that receiver is not registered. onStart registers
     * only null ones and onStop unregisters and nulls them, so repeated start/stop cycles never
     * register one twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The blinker flips this on each tick, so the current-time label alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * This is the playlist shown in the list. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's loaded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * The Handler is created when the activity is constructed and is used to post dialog and toast
     * work from the track-info callbacks back onto its thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * These fields hold the content of the track info dialog. They are written by showTrackInfo,
     * read by onPrepareDialog, and saved and restored through the instance-state bundle so the
     * dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastInfo;
    String trackDescription;
    private View trackInfoView;
    /**
     * trackInfoItem is the item whose info is being fetched, and infoTask is the running fetch.
     * Both are cleared when a result is shown or the progress dialog is cancelled. A non-null
     * trackInfoItem is also saved so that a fetch in flight is known after recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a URL with this value. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * autoPlayTrack is a track index from the launching intent, or -1 for none. autoPlayPending is
     * true on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes these
     * values and resets them.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh entry, or null when the menu has not been built or the
     * entry was removed. startProgressWhenReady records a spinner request made before the menu
     * existed. needRefreshAction decides whether onCreateOptionsMenu keeps the entry.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This mirrors the text last passed to setTrackTitle. Other code compares it with the "no
     * track" string to decide whether a title is currently shown.
     */
    private String statusText;
    /**
     * Only cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * A running CacheStateTask is cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * These views are looked up lazily and cached. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This connection gets the AudioService reference, syncs the playlist between activity and
     * service, and performs any pending auto-play once the binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef may yield null, which
            // is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // u() redraws the seek bar, times, title and buttons now that the service can be
            // queried.
            u();

            // Check playback state and set blinking if needed.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // Make sure the service has a playlist. If the service already has the same playlist, use that one.
            // Otherwise, give it the activity's playlist.
            if (playlist != null && audioService != null)
            {
                // When the service holds no playlist, or an empty one, it gets the activity's list
                // with start index 0 and auto-play off.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the playlists match, the activity adopts the service's instance so that
                    // both share one object, including its current index and player state. The
                    // adapter is pointed at the same instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track named by the launching intent wins over the cold-start play of track 0.
                // Both flags are cleared here so refreshAdapter does not start playback a second
                // time.
                // As in refreshAdapter, playback starts only when the service is stopped, or
                // paused on a different playlist.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // list". For example, with the service paused on this same playlist, canStart is
                // false and a relaunch does not restart playback.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playback of the first track.
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Show the current shuffle and repeat modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * This connection gets the AudioCacheService used for download, cancel, delete and progress
     * actions. When it is not bound, those actions fall back to starting the service with an
     * intent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On every connect the shared cache file is selected first, and then this activity's
            // cache file is merged in.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629702_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops any pending playlist loader.
            pendingLoader = null;
        }
    };

    /**
     * Each run toggles the current-time label and flips blinkVisible. startBlink and resetBlink
     * start and stop the runs. resetBlink also forces the label visible, so a stop never leaves it
     * hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label, then schedules itself again 1000 ms later,
     * but only while the service reports it is playing. Once playback pauses or stops, the chain
     * ends until u() posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item, wrapped in the listening_to string. For example, title
     * "Song", album "A", artist "B" and no year give "Song (A, B)". A remote item adds a space and
     * its URL. An item without a title uses only its URL, and a null item gives an empty
     * description inside the wrapper.
     */
    private String describeTrack(AudioItem item)
    {
        String descr = "";

        if (item != null && item.title != null && item.title.length() > 0)
        {
            // These locals shadow the track-info fields with the same names, so describing a track
            // never changes the dialog content.
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;

            // Whichever of album, artist and year exist are joined inside parentheses, in that
            // order and separated by ", ". With only a year, title "Song" becomes "Song (1999)".
            descr = item.title;
            if (hasAlbum || hasArtist || hasYear)
            {
                descr += " (";
                if (hasAlbum)
                {
                    descr += trackAlbum;
                    if (hasArtist)
                    {
                        descr += ", " + trackArtist;
                    }
                    if (hasYear)
                    {
                        descr += ", " + trackYear;
                    }
                }
                else if (hasArtist)
                {
                    descr += trackArtist;
                    if (hasYear)
                    {
                        descr += ", " + trackYear;
                    }
                }
                else if (hasYear)
                {
                    descr += trackYear;
                }
                descr += ")";
            }
            if (item.isRemote())
            {
                if (descr.length() > 0)
                {
                    descr += " ";
                }
                descr += item.url;
            }
        }
        else if (item != null && item.url != null && item.url.length() > 0)
        {
            descr = item.url;
        }

        return getString(R.string.listening_to, descr);
    }

    /**
     * Runs the storage-permission step of setting a sound. If permission is already granted, the
     * sound is set at once and the pending fields are cleared. Without permission, it either shows
     * a rationale dialog first or asks the system directly, and onRequestPermissionsResult
     * finishes the job. The request code and track index are stored first because both later paths
     * read them back from the fields.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Set up dialog buttons.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // This listener runs after the method has returned, so it reads
                        // permissionRequestCode from the field rather than the parameter. Cancel,
                        // or any button other than OK, drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the actual permission request.
                                ActivityCompat.requestPermissions(Audio629702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the request.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch skips the button listener,
                // so the pending request is cleared here as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            }
            else
            {
                // No need to show a rationale. Make the request right away.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else
        {
            // An unknown request code sets nothing, but the pending fields are still cleared
            // below.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks Audio629702_PlaylistManager to load the stored playlist file. The reply arrives later
     * in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is passed in
     * milliseconds. Callers pass 86400000, which is 24 hours, or 0 from onCreate when track info
     * was being shown or fetched.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.LOAD", null, this, Audio629702_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
                "Audio629702_playlist.json"
        );
        loadIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(loadIntent);
    }

    /**
     * Shows a fetched track-info result. The UI work is posted to the handler, so it runs on the
     * handler's thread whatever thread calls this. infoTask and trackInfoItem are cleared first,
     * so a cancel or a saved state no longer sees a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String trackTitle;
                    String info;
                    removeDialog(DialogInfo.GET_TRACK_INFO);
                    // The empty metadata instance is compared by identity. In that case the dialog
                    // shows only the item title, and the Shoutcast section stays hidden because
                    // info is empty.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        // When the stream reports a song, the title gets two line breaks and then
                        // the song, for example "Radio" plus "Song" gives "Radio\n\nSong". The
                        // info block is five lines: status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        String line = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + line + line + metadata.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }
                        // A non-zero status selects the online string, and zero selects offline.
                        info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
                        info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line;
                        info += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line;
                        info += getString(R.string.metadata_max_listeners, metadata.maxListeners) + line;
                        info += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        info = "";
                    }

                    trackInfoTitle = trackTitle;
                    shoutcastInfo = info;
                    // Artist, album and year are blanked because stream metadata does not supply
                    // them. Empty strings make onPrepareDialog hide those sections, and the scroll
                    // position restarts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogInfo.TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator to match the mode. SHUFFLE keeps the current drawable and only
     * switches to the active colour. SEQUENTIAL and any other value reset the drawable and use the
     * inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, saves the mode under PLAYLIST_MODE and shows msg when it is not empty. Only
     * switching to SHUFFLE reorders anything. Switching back to SEQUENTIAL changes only the mode
     * field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled only when its order differs from the activity's list
        // after that list was shuffled above. With no activity playlist, it is always shuffled.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so a following currentShuffleMode call, which reads the
        // preference first, already sees the new mode.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            // Save the new shuffle mode.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Maps each repeat mode to a drawable and tint. OFF and unknown values use the plain repeat
     * icon in the inactive colour, ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain
     * icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // Sets button icons to match the playback mode.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the indicator and
     * saves the mode under REPEAT_MODE, which currentRepeatMode reads back first. msg is shown
     * only when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            // Set the audio service playback mode.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            // Save the new repeat mode.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * The same click listener is attached to both buttons. It tells them apart by the which
     * argument it receives. The cancel listener covers dismissals that press neither button.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is playing this activity's playlist. For example, playing=true while the service plays
     * another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean hasTrack = playing && isCurrentPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (hasTrack)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (hasTrack)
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
     * True only when the cache service is bound, the name is not empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs the WRITE_SETTINGS step before the storage step. After OK, the system settings screen
     * for this package opens. Its result comes back in onActivityResult under request code 50,
     * which then continues with requestStorageThenSet using the stored code and index.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionItemIndex = trackIndex;

        // Set up dialog buttons.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the WRITE_SETTINGS permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel the request.
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Points the service at a freshly loaded playlist without losing track of what it is playing.
     * If the service's list is a different playlist, the method returns and leaves the service
     * alone. If it is the same playlist but does not match the activity's list, the current track
     * is found again in the loaded list. The loaded list then takes the service's player state and
     * replaces the service's playlist. Both callers assign playlist to the loaded list before
     * calling, so the matches comparison is against the loaded list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // When the service list already matches, no index search is needed and the loaded
                // list keeps its own current index.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        // Not the same playlist, so leave the service alone.
                        return;
                    }

                    // Make sure the service's current track is correct.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there is the same as the
                    // item the service reports as current. Otherwise the current item is looked up
                    // in the loaded list, first by item and then by URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look for the current track by content and URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        // Restore the current track for the loaded playlist.
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Restore the player state to the loaded playlist.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Update the service playlist to match the loaded playlist.
            audioService.setPlaylist(loadedPlaylist);
            // With no service playlist, the block above is skipped, but the loaded list is still
            // handed over.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The toast is created once with empty text. Later calls only swap the text and show
            // it again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Works out the active and inactive colours and tints the player controls. headerColor -1
     * means "derive from the toolbar theme's primary colour". If that theme cannot be resolved
     * either, activeColor keeps its previous value. It is called from onCreate with -1 and again
     * from onToolbarSwatchReady.
     */
    private void applyThemeColors(int headerColor)
    {
        if (headerColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                headerColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                activeColor = headerColor;
            }
        }
        else
        {
            activeColor = headerColor;
        }
        // The inactive colour starts equal to the active one and is replaced only when the toolbar
        // theme resolves.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here. updateShuffleIcon and updateRepeatIcon
        // later tint them by their actual mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets one playlist track as a ringtone, notification or alarm sound. The checks run in order:
     * external storage mounted, playlist present, valid index, item found, not a live stream, and
     * telephony present for a ringtone. The first failing check shows a toast and stops. The work
     * is done by SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Ensure the item is not a live stream.
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check ringtone sound type and telephony feature availability.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the sound type travel as extras. The
                    // service needs the folder to find asset tracks stored in a subfolder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label lazily. When the label is missing from the layout, the call
     * does nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current on the activity's playlist and asks the service to play it. The
     * item is read from the adapter, so the index is an adapter position. The playlist's current
     * index changes even when no item or service is available and nothing is played.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // The service gets this activity's playlist and auto-play turned off before the play
            // intent arrives, so the TRACK_INDEX extra is read against this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected refreshes the controls. Otherwise the controls are refreshed at
            // once through u().
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                u();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getSoundTypeName(int type)
    {
        int res;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * no_track comparisons stay current.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent is answered by the static helper shared by all instances.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the WRITE_SETTINGS screen opened by requestWriteSettingsThen. If
     * writing settings is now allowed and a request is pending, the flow continues with the
     * storage permission step. Otherwise the pending request is dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // Test app settings for WRITE_SETTINGS permission.
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1)
                    {
                        requestStorageThenSet(permissionRequestCode, permissionItemIndex);
                    }
                }
                else
                {
                    // Cancel the permission request.
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the activity's playlist to the service
     * and plays its current index, or index 0 without a playlist. Previous and next go through the
     * service only when it is playing this list. Otherwise they just move the local current index
     * and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause playback.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Stop playback.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isCurrentPlaylistActive())
                {
                    // Go back to the previous track.
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moving the local index without the service only changes which row is marked
                    // current. Nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistActive())
                {
                    // Go to the next track.
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode mode = currentRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen, restores saved dialog and toolbar state, reads auto-play from the
     * launching intent, and obtains a playlist. If the playlist manager is idle, an expandable
     * playlist is requested from storage and a fixed one is built in memory at once. If the
     * manager is already busy, its broadcast will deliver the playlist. It ends by recording the
     * display rotation and applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // broadcastManager must be set before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629702_activity_title);

        // Inflate the audio controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated before the findViewById calls below, so views from the
        // music_controls layout can be found. If inflation returns null, the stub is hidden.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id from the inflated layout instead of replacing it with one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Prepare the play and pause buttons.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        // Hook up the recycler view and set the layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // hasTrackInfo is true when the info dialog was open or a fetch was in progress before
        // recreation. In that case the stored playlist is loaded with max age 0 instead of 24
        // hours.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore track info data.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore action bar data.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent for autoplay track.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // autoPlayTrack is read on every creation. autoPlayPending, however, is set only on a
            // fresh launch that did not come from a notification. After a rotation,
            // savedInstanceState is not null, so playback of track 0 does not restart.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is neither loading nor expanding, this activity decides where the
        // playlist comes from. An expandable playlist, whose track types and files can be
        // expanded, is loaded from the manager's storage. Any other playlist is built here from
        // resource arrays.
        if (!Audio629702_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio629702_track_types,
                    R.array.Audio629702_track_files
            );

            if (playlistExpandable)
            {
                // Show the refresh action in the action bar.
                needRefreshAction = true;

                // Load the playlist from storage.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist in memory.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The in-memory playlist uses the same path, load mode, owner and current modes
                // that expandPlaylist uses, so both routes produce comparable playlists.
                builder.path = "Audio629702/playlist_33";
                Playlist.PlaylistExpander filled = builder.withResources(
                        this,
                        R.array.Audio629702_track_files,
                        R.array.Audio629702_track_titles,
                        R.array.Audio629702_track_descriptions,
                        R.array.Audio629702_track_types
                );
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = currentShuffleMode();
                filled.repeatMode = currentRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                // Refresh the list.
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, a fresh start still has to work out whether the refresh
            // action is needed. A recreation already restored that flag from the bundle.
            if (savedInstanceState == null)
            {
                // Check if the playlist has expandable types and files.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio629702_track_types,
                        R.array.Audio629702_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // A spinner requested here, before the menu exists, is only flagged and is shown once
            // onCreateOptionsMenu runs.
            if (Audio629702_PlaylistManager.isExpanding(this))
            {
                // Start the progress icon in the action bar.
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the starting orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Colours are first taken from the theme. onToolbarSwatchReady may apply a header colour
        // later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two track-info dialogs. The progress dialog's cancel stops the fetch and removes
     * the dialog, so the next showDialog creates a fresh one. The info dialog inflates its view
     * once and keeps it in trackInfoView for onPrepareDialog to fill. Both of its dismissal paths
     * clear showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DialogInfo.GET_TRACK_INFO:
                ProgressDialog pDlg = new ProgressDialog(this);
                dialog = pDlg;
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // removeDialog is called only when a task was running. Cancelling with
                            // no task leaves the dialog cached.
                            removeDialog(DialogInfo.GET_TRACK_INFO);
                        }
                    }
                });
                break;

            case DialogInfo.TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(
                        R.layout.audio_track_info,
                        null
                );
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is either pinned to the toolbar with its icon or removed.
     * Refresh is kept only while needRefreshAction is true. refreshItem is captured so the spinner
     * can be attached, and a spinner requested before the menu existed is started now.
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
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Display the progress icon.
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This super overload takes the inflater and a false flag, so the base class adds its
        // items to the same menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the base class reports a delayed ad load, the ad is reloaded into this screen's ad
     * container.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the item and service references. Unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat items act only when a playlist exists. The shuffle
     * items always act but leave handled false, so super also receives them. Share describes what
     * is playing, preferring the service's now-playing text, then the playlist's current item, and
     * finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.goto_current_track)
        {
            // This entry only shows a toast saying there is no current track.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh)
        {
            handled = true;

            // Save the scroll position.
            saveListPosition();

            // Show the progress icon and expand the playlist.
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share)
        {
            // Share text is built from the service only when it has a track. A now-playing text
            // equal to the no_track string is ignored, and a remote current item appends its URL.
            handled = true;

            String desc = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    desc = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (desc.length() > 0) desc += " ";
                    desc += currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the playlist's current item is described, but only when
                // the playlist has a current index.
                desc = describeTrack(playlist.getCurrentItem());
            }

            if (desc.length() == 0)
            {
                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);
        }
        else if (id == R.id.stop)
        {
            handled = true;
            if (audioService != null)
            {
                // Stop playback.
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list scroll position, player state and current track are saved on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a dialog before it is shown. For TRACK_INFO, each section's heading, separator and
     * text are shown when its value is not empty and hidden otherwise. For GET_TRACK_INFO, it
     * starts the fetch that suits the item's kind: stream metadata for a live stream, the asset
     * file for an asset, and the URL for anything else. The progress dialog stays up until a
     * callback reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DialogInfo.TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows the track_has_no_title string instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Check for track artist.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Check for track album.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Check for track year.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Check for Shoutcast info.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (shoutcastInfo != null && shoutcastInfo.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(shoutcastInfo);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Check for track description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the current layout
                            // pass, once the description text has been measured.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DialogInfo.GET_TRACK_INFO:
                // trackInfoItem is set by the context menu or restored from saved state before
                // showDialog reaches this point.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URL matches the last failed one skips the network
                        // fetch and shows the dialog with empty metadata at once.
                        if (isNewHtml(item.url))
                        {
                            trackInfoItem = item;
                            // This listener and the task get the item, so the result can be
                            // matched to the track it was requested for.
                            Audio629702TrackInfoDownloadListener streamListener = new Audio629702TrackInfoDownloadListener(this, item);

                            // Get the track info from the stream metadata.
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                            // infoTask is stored so that cancelling the dialog or destroying the
                            // activity can cancel the fetch.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                            return;
                        }

                        // The stream had no readable metadata last time.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    trackInfoItem = item;
                    Audio629702TrackInfoLoadedCallback infoListener = new Audio629702TrackInfoLoadedCallback(this, item);

                    if (item.isAsset())
                    {
                        // Get the track info from the asset's metadata.
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try
                        {
                            // Look in the playlist's subfolder.
                            String file = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist's folder in front. For example, folder
                            // "songs" and URL "a.mp3" give "songs/a.mp3". A null or empty folder
                            // uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException ex)
                        {
                            // openFd throws when the asset is missing. The fetch state is then
                            // cleared, and TrackInfoEmptyRunnable is posted to the handler
                            // instead.
                            ex.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoEmptyRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Get the track info from the track's URL.
                    StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{item.url});
                    return;
                }

                // With nothing to fetch, the progress dialog is removed, and a toast shown, on a later
                // pass of the message loop rather than inside its own prepare call.
                if (handler != null)
                {
                    handler.post(new ToastFailureRunnable(this));
                }
                break;
        }
    }

    /**
     * Marks the shuffle and repeat sub-menu entries that match the current modes, which come from
     * preferences first. Any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem subItem = sub.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = currentRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode)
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

                MenuItem subItem = sub.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request started by requestStorageThenSet. The track comes
     * from permissionItemIndex, stored before the prompt appeared. The request goes ahead only
     * when the first result is granted. Both pending fields are cleared afterwards in every case,
     * including a denial and codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                // Otherwise, permission was denied.
                break;

            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                // Otherwise, permission was denied.
                break;

            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted.
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                // Otherwise, permission was denied.
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * When the user comes back to an expandable playlist, the ad is refreshed and the manager's
     * status decides what happens. EXPANDED expands again to look for new tracks, and SAVED
     * reloads the stored file with a 24-hour max age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio629702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Check for new tracks.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Reload the stored playlist.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The flag is raised when the instance is retained across a configuration change, and the next
     * onPause lowers it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, toolbar flags and title under the keys that onCreate
     * reads. The scroll offset is read from the live dialog view only while the dialog is showing.
     * Otherwise the last recorded offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        if (trackInfoItem != null)
        {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null)
            {
                trackInfoScrollY = infoView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackAlbum);
        outBundle.putString("TrackInfoArtist", trackArtist);
        outBundle.putString("TrackInfoYear", trackYear);
        outBundle.putString("TrackInfoShoutcast", shoutcastInfo);
        outBundle.putString("TrackInfoDescription", trackDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and audio services and registers the four broadcast receivers, each only
     * when not already bound or registered. It then refreshes the controls through u(). u() runs
     * with whatever service reference is held now, and onServiceConnected calls it again once a
     * new binding completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // The player type is read again on each start, so a preference change takes effect the
        // next time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action. Nothing is played here, because
        // playback starts only through onServiceConnected, refreshAdapter or the controls.
        if (!serviceBound && !serviceStarting)
        {
            // Bind the audio service.
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class
            );
            intent.putExtra(
                    "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Register to receive audio service messages.
            IntentFilter filter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // u() fills the controls before any broadcast arrives.
        u();
    }

    /**
     * Reverses onStart: unregisters the receivers, unbinds both services, cancels the cache state
     * task and clears cached views. An expandable playlist is saved here unless the manager is
     * already saving or expanding, so a playlist in progress is not overwritten.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Save the current playlist.
        if (playlistExpandable && !Audio629702_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound)
        {
            // Unbind the audio service.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null)
        {
            // No more messages please.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            // No more messages please.
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            // No more messages please.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove any references to the UI.
        titleView = null;
        seekBar = null;

        // The spinner is removed because refreshItem may point into a menu that no longer exists
        // after the activity returns.
        stopRefreshSpinner();
    }

    /**
     * swatchColor -1 means no swatch, so the controls background is left unchanged. The header
     * colour, which may also be -1, is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headerColor)
    {
        if (swatchColor != -1)
        {
            // Use the swatch color for the bottom background.
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        // Use the title color for foreground items.
        applyThemeColors(headerColor);
    }

    /**
     * Left empty, and super is not called.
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

    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static class DialogInfo
    {
        public final static int GET_TRACK_INFO = 3;
        public final static int TRACK_INFO = 2;
    }

    /**
     * Registered for both SetRingtoneService broadcasts between onStart and onStop. It takes no
     * action for either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result needs handling here.
            if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * playlist, keep the current shuffle and repeat modes, sync the service and redraw. LOADED
     * also saves the list and restores the paused blink. NOT_LOADED falls back to expanding from
     * resources. ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // shouldKeepPlaylist must be computed before playlist is replaced, because it compares
            // the service's list with the old one. It is false with no service or when the service
            // holds a different playlist, and true when the service holds none or the same one.
            if ("com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service keeps the activity's playlist unless it holds a different one.
                boolean shouldKeepPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager passes the playlist through a static field, not in the broadcast.
                Playlist loadedPlaylist = Audio629702_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // Use the loaded playlist with the current repeat and shuffle modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the audio service playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat modes.
                    updateModeIcons();

                    // Save it in case anything changed during loading.
                    savePlaylist();

                    // audioService is not null here, because shouldKeepPlaylist is false whenever
                    // the service is null.
                    if (shouldKeepPlaylist)
                    {
                        // Make sure the player and activity playlist match.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // u() redraws the controls against the newly adopted playlist.
                    u();

                    // Check if we need to restore the blinking.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt from resources. The reply
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This branch follows the LOADED one without the save, because expandPlaylist asks
                // the manager to save after expanding. The spinner stops even when no playlist was
                // delivered.
                boolean shouldKeepPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio629702_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the audio service playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat modes.
                    updateModeIcons();

                    if (shouldKeepPlaylist)
                    {
                        // Make sure the player and activity playlist match.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if (!"com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS"
                );
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException when the status extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING causes an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Any cache broadcast, whether status change, download finished or deletion, redraws every row
     * so the cache indicators update.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service is playing a different playlist. State changes update the buttons, blink, progress
     * and title, then redraw the rows. Position, now-playing text and error broadcasts update only
     * the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When the service is on another list, its state and title must not appear on this
            // screen.
            if (!isCurrentPlaylistActive()) return;
            if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.rentafen.fayrouz.fai_rouz.extra.STATE"
                );
                intent.getIntExtra(
                        "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
                        0
                );

                // valueOf throws when the state extra is missing or not a PlaybackState name, so
                // the service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button early and resets progress to 0:00 while the
                    // new track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing runs u(), which sets the duration and restarts the once-per-second
                    // progress updates.
                    case Playing:
                        u();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    // Stopped clears the title only when it shows something other than the
                    // no_track text, which leaves that text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(
                            TimeFormatter.format(seekPosition)
                    );
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msg = intent.getStringExtra(
                        "com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT"
                );
                // An empty now-playing text becomes no_track. If the service is stopped while a
                // real title is still shown, the title is blanked instead of being replaced.
                if (msg == null || msg.length() == 0)
                {
                    msg = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    msg = "";
                }
                setTrackTitle(msg);
            }
            else if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED takes no action. An error message replaces the title only when one
                // is sent.
                String msg = intent.getStringExtra(
                        "com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE"
                );
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Both modes come from preferences first, so the icons reflect what the user last chose.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Creates the list adapter or points the existing one at the current playlist, and restores
     * the saved scroll position. It then performs any pending auto-play, using the same rule as
     * onServiceConnected. When the playlist or the service is missing, it returns with both
     * auto-play values untouched, so the other path can still use them.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return;

        // The activity is passed as context, track click listener and context menu listener, with
        // this screen's row layout.
        if (recyclerView.getAdapter() == null)
        {
            // Create a new adapter for the playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio629702
                    )
            );
        }
        else
        {
            // Update the current adapter.
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Check if we need to autostart playback.
        if (playlist == null || audioService == null)
        {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            // A track was requested by the launching intent.
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList)
            {
                playTrack(autoPlayTrack);
            }
            // After a requested track has been handled, autoPlayPending is also cleared below, so
            // track 0 is never started on top of it.
            autoPlayTrack = -1;
        }
        else if (!autoPlayPending)
        {
            return;
        }
        else
        {
            // This is a cold start.
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList)
            {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Shuffle and repeat modes are stored in this named preferences file. The list position uses
     * getPreferences instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(
                "com.rentafen.fayrouz.fai_rouz.AudioActivity",
                MODE_PRIVATE
        );
    }

    /**
     * readSavedRepeatMode returns a value whenever preferences are available, since it defaults to
     * OFF, so the playlist and service fallbacks run only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            String key = settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(key);
        }

        return repeatMode;
    }

    /**
     * Works like readSavedRepeatMode: the default is SEQUENTIAL, and an unknown stored name
     * throws.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            String key = settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(key);
        }

        return shuffleMode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the playlist file. A fresh playlist carrying the path, load mode, current modes and owner is
     * placed in the manager's static slot first, and the expansion starts from it. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        // Only expand in the PlaylistManager background service.
        Intent expandIntent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio629702_PlaylistManager.class
        );

        // Build a simple playlist to hold the current paths.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio629702/playlist_33";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio629702_PlaylistManager.setLoadedPlaylist(builder.build());

        // Put the resource arrays to be expanded.
        expandIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio629702_track_files
        );
        expandIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio629702_track_titles
        );
        expandIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio629702_track_descriptions
        );
        expandIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio629702_track_types
        );

        // Specify where to save the expanded playlist.
        expandIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
                "Audio629702_playlist.json"
        );
        // Automatically save the expanded playlist.
        expandIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(expandIntent);

        // Start the progress icon in the action bar.
        startRefreshSpinner();
    }

    /**
     * The scroll position comes from this activity's own preferences and defaults to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first completely visible row. -1, when no row is fully visible, is saved as 0.
     * With a playlist, its player state and current index are stored too. playerState must not be
     * null, because name() is called on it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }

            // Save the position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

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
     * Looks up the seek bar lazily, then resets it and the current-time label to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when both a service and a playlist exist and the service holds the same playlist.
     * Most controls use this test to decide whether service state belongs on this screen.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 this always returns true. From 6.0 on, the system reports whether the
     * user has allowed this app to modify system settings.
     */
    private boolean canWriteSettings()
    {
        boolean canModSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // WRITE_SETTINGS is not granted at install time from Android 6.0 on.
            canModSettings = Settings.System.canWrite(this);
        }

        return canModSettings;
    }

    /**
     * Counts as telephony unless the phone type is PHONE_TYPE_NONE. When no TelephonyManager is
     * returned, the default of true stands.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Attaches a ProgressBar as the refresh entry's action view when the menu exists. Otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner()
    {
        boolean needAction = true;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            needAction = false;
        }
        startProgressWhenReady = needAction;
    }

    /**
     * Removes the spinner if the menu exists and always clears the pending request, so a later
     * menu build does not start it again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, time labels, title and buttons from the service. The seek bar is
     * looked up again on every call. When no service is playing this playlist, everything is reset
     * to a "no track" display and the method returns. Otherwise the duration and position are
     * applied, the per-second updater is started while playing, and the seek listener is
     * reinstalled.
     */
    private void u()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // With no track loaded, the seek bar stays enabled at 0 but keeps its previous
            // maximum.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when none is shown yet or
                // the title is the no_track text, so an error message or a blanked title is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                String time;
                int seekPosition = audioService.getCurrentPosition();
                // The service reports -1 for an unknown position or duration. Both cases are shown
                // as "0:00", and an unknown position puts the seek bar at 0.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.format(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int totalTime = audioService.getDuration();
                time = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(time);

                // Start progress display.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are acted on. The service seeks only while it is still
                    // playing this list, but the current-time label always follows the thumb.
                    if (fromUser && audioService != null)
                    {
                        if (isCurrentPlaylistActive())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the activity's playlist to the manager through its static slot and starts a save into
     * the playlist file. The PLAYLIST_SAVED reply causes no action in the receiver.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.SAVE",
                null,
                this,
                Audio629702_PlaylistManager.class
        );

        saveIntent.putExtra(
                "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
                "Audio629702_playlist.json"
        );
        Audio629702_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Stops blinking and makes the current-time label visible. Nothing happens before the label
     * has been looked up.
     */
    private void resetBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int pos)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (pos < 0) return;

        // Start playback on the new track.
        playTrack(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back. The ringtone entry appears
     * only on devices with telephony. The three cache entries appear only for cacheable items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A missing item falls back to
                // the generic menu title.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable())
            {
                menu.add(12, pos, 0, R.string.audio_context_menu_download);
                menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, pos, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Runs a context menu action. The group id selects the action and the item id is the row
     * position. An item id of -1, and any unknown group, go to super. Every handled group returns
     * true, even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        Intent intent;

        int id = aItem.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(aItem);
        }

        switch (aItem.getGroupId())
        {
            // Track info sets the item to fetch and shows the progress dialog. onPrepareDialog
            // then starts the fetch.
            case 6:
                // Track info.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        trackInfoItem = item;
                        showDialog(DialogInfo.GET_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound can pass up to three steps: the WRITE_SETTINGS screen if needed,
            // then the storage permission, then SetRingtoneService. Each step stores or reads the
            // same pending code and row.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsThen(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsThen(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSet(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsThen(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            // The description is wrapped in the listening_to string. The app-name
                            // text is used only if that result is empty.
                            String desc = describeTrack(item);
                            if (desc.length() == 0)
                            {
                                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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

            case 14:
            case 15:
                // Start playback on the new track.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and rewind act on the service only when it is playing this playlist and
            // the chosen row is its current track.
            case 16:
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    // Pause playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    // Stop playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinding the current track seeks the service to 0 and resets the saved progress for
            // its URL. Any other row only has its saved progress reset in the cache service, and
            // only while that service is bound.
            case 18:
            {
                // Rewind the track to its start.
                boolean refreshRow = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        refreshRow = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(id), 0);
                        refreshRow = true;
                    }

                    if (refreshRow)
                    {
                        // Refresh the view.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live track without auto-play. If the cache service is not
            // bound, it is started with a DOWNLOAD intent carrying the URL. Otherwise the bound
            // service is called directly.
            case 12:
                // Download the track.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent(
                                    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.startDownload(item.url);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            // Downloads a track and plays it once the download finishes. A PendingIntent for
            // AudioService's PLAY action carries the track index, playlist id, manager prefix,
            // optional title and a nested PendingIntent that reloads the playlist file. It is
            // given to the cache service directly when bound, or through a DOWNLOAD intent with
            // AUTOPLAY otherwise.
            case 11:
                // Download the track and play it when the download finishes.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With flags 0, a matching earlier PendingIntent whose intent differed
                        // only in extras would be handed back instead of a new one.
                        int requestCode = RequestCodes.next();
                        Playlist filteredList = playlist;
                        String trackTitle = item.title;

                        Intent playerIntent = new Intent(
                                "com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", id);
                        playerIntent.putExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE",
                                0
                        );
                        if (filteredList != null)
                        {
                            playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", filteredList.id);
                        }
                        playerIntent.putExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio629702_PlaylistManager.getActionPrefix()
                        );
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", trackTitle);
                        }

                        // Let the service reload the playlist from its storage file if needed.
                        Intent loadIntent = Audio629702_PlaylistManager.createLoadIntent(
                                this, "Audio629702_playlist.json"
                        );
                        playerIntent.putExtra(
                                "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );
                        PendingIntent playerPendingIntent = PendingIntent.getService(
                                this, requestCode, playerIntent, 0
                        );
                        // A null PendingIntent shows the "unable to start audio service" toast.
                        if (playerPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.url, false, true, playerPendingIntent);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Removes the track's cached file, through the bound service or through a DELETE
            // intent when the service is not bound.
            case 19:
                // Remove the cached file.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent(
                                    "com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteFromCache(item.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    /**
     * Runs in the background to reconcile the cache service's records for each playlist track with
     * files on disk and with the current playback state. It returns whether anything changed, and
     * onPostExecute redraws the rows only then. The activity field is read at once, so it must be
     * assigned before execute.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio629702 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service, and the
            // result is then false.
            if (playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // With the audio service, the loop also starts queued downloads and updates play
                // states. Without it, the loop only fixes the downloaded flags.
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the service's list, the current item is an empty
                    // placeholder, so no row counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling in onStop ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, has its downloaded flag cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // back when the file exists, or is reset to NONE when it does
                                    // not.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued tracks start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream. A record still
                                // marked PLAYING or STREAMING that is not the active current track
                                // is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent))
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track takes the service's state: playing a stream
                            // gives STREAMING, other playback gives PLAYING, and paused gives
                            // PAUSED. Any other state, such as stopped, leaves the record
                            // unchanged.
                            if (isActive && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag is brought into line with the
                    // file on disk. Records that already agree are skipped and do not mark a
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean. A cancelled task skips the redraw even when
            // records changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
