/*
 * Android screen that lists audio tracks, drives a bound playback service and a bound cache
 * service, and mirrors their state in a control bar and the list rows. onStart binds both services
 * and registers local broadcast receivers. Playback state, position, now-playing text, cache
 * changes and playlist-manager results then arrive through those receivers and update the seek
 * bar, title and adapter. The playlist is either built directly from resource arrays or, when
 * expandable, loaded from or rebuilt into a JSON file by a separate playlist-manager service,
 * whose result is read back through static accessors on that manager class. Shuffle and repeat
 * modes persist in shared preferences and are pushed to both the local playlist and the service's
 * playlist, and onStop releases the bindings and receivers set up in onStart.
 */
package com.rentafen.fayrouz.fai_rouz;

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
 * Handles clicks on the control bar and the two adapter callbacks, so row taps land in
 * onTrackClick and row long-presses in onCreateTrackContextMenu. The action picked from a context
 * menu comes back through onContextItemSelected, with the row index carried as the menu item id.
 */
public class Audio629669 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and,
     * when the playback service is bound, with what the service is playing. doInBackground returns
     * a Boolean that is true when any entry changed, and onPostExecute uses it to decide whether
     * to redraw the list. The activity field must be assigned before execute, because the worker
     * reads playlist, cacheService, audioService and recyclerView through it without checking it
     * for null.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity. doInBackground reads its fields on the worker thread while the main
         * thread may still change them.
         */
        Audio629669 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            //  Brings the cache state of every playlist item in line with the cache files
            //  and with the playback state of the service.

            boolean refresh = false;
            Playlist playlist = activity.playlist;

            if(playlist != null && activity.cacheService != null)
            {
                // Both flags are read once per pass. When storage is unavailable, cacheEnabled is
                // false, so every fileExists test below fails and any entry marked downloaded is
                // reset to not downloaded.
                boolean cacheEnabled = NetworkUtils.isStorageAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                // With a bound service the pass also sets play indicators; the else branch further
                // down only checks files.
                if(activity.audioService != null)
                {
                    // True only when the service holds this activity's playlist. Otherwise
                    // AudioItem.empty() is the item each row is compared with, and the
                    // isCurrentPlaylistPlaying test further down keeps play states from being set
                    // on any row.
                    boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // pass between rows rather than after the whole list.
                    for(int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // A null row is skipped and does not count as a change.
                        if(item == null)
                        {
                            continue;
                        }
                        String url = item.url;
                        boolean isServiceTrack = item.isSameTrack(serviceItem);
                        // Only rows with a cache entry get their download flag and state
                        // reconciled; rows without one go straight to the play-indicator step.
                        if(activity.cacheService.contains(url) )
                        {
                            CacheItem entry = activity.cacheService.getItem(url);
                            // A row marked downloaded is checked against its file. For example, an
                            // entry whose cache file was deleted, or any entry while storage is
                            // off, gives fileExists false, and the flag is cleared.
                            if(entry.downloaded)
                            {
                                // All five conditions must hold; a null or empty fileName counts
                                // as no file.
                                boolean fileExists = (cacheEnabled && activity.cacheService != null && entry.fileName != null && entry.fileName.length()>0
                                    && new File(activity.cacheService.getCachePath(entry.fileName)).exists());

                                if( !fileExists )
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                            }
                            else if(entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // The state says DOWNLOADED while the flag is not set. The flag is
                                // set when the file is there; otherwise the state falls back to
                                // NONE. Both outcomes change the row, so refresh is set either
                                // way.
                                boolean fileExists = ( cacheEnabled && activity.cacheService != null && entry.fileName != null && entry.fileName.length()>0
                                        && new File(activity.cacheService.getCachePath(entry.fileName)).exists());
                                if( fileExists  )
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }

                            // Queued entries start downloading only when auto-download is allowed
                            // and the item is cacheable and not a live stream. When the entry is
                            // not queued under auto-download, a row still shown as playing or
                            // streaming is set to STOPPED once the service has left this playlist
                            // or moved to another track.
                            CacheItem.CacheState state = entry.state;

                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && item.type.isLiveStream() == false)
                                {
                                    activity.cacheService.startDownload(item.url);
                                }
                            }
                            else
                                {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    //  update the play icons if the playlist is no longer playing (e.g., stopped)
                                    if (!isCurrentPlaylistPlaying || isServiceTrack == false)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                        }

                        //  update the play icons for other states
                        if(isCurrentPlaylistPlaying && isServiceTrack)
                        {
                            //  set the play indicator to the current status

                            if(activity.audioService.isPlaying() )
                            {
                                // The service's current track gets STREAMING or PLAYING, following
                                // the service, and continue skips the paused check for that row.
                                if(activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                                continue;
                            }
                            // A paused service marks its track PAUSED. If the service is neither
                            // playing nor paused, the row keeps whatever state the cache step
                            // left.
                            if(activity.audioService.isPaused() )
                            {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                                continue;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only file consistency is checked; play states are left
                    // as they are.
                    int numItems = activity.playlist.size();
                    for(int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }
                        String url = item.url;
                        if(activity.cacheService.contains(url))
                        {
                            CacheItem entry = activity.cacheService.getItem(url);
                            // Computed before branching here because both the downloaded path and
                            // the DOWNLOADED-state path below need it.
                            boolean fileExists = (cacheEnabled && activity.cacheService != null && entry.fileName != null && entry.fileName.length()>0
                                && new File(activity.cacheService.getCachePath(entry.fileName)).exists());
                            if(entry.downloaded)
                            {
                                // A downloaded entry whose file is present needs no change, so the
                                // row is skipped without setting refresh.
                                if(fileExists)
                                {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                // An entry that is neither flagged downloaded nor in DOWNLOADED
                                // state is already consistent and is skipped.
                                if(entry.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(fileExists)
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the three corrective calls above.
                            refresh = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                if(activity.cacheService != null)
                {

                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return refresh;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The cast never sees null, since doInBackground returns refresh on every path.
            boolean refresh = (Boolean) obj;
            // Nothing is redrawn when the task was cancelled, when no entry changed, or when the
            // list view is gone.
            if(!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }   // CacheSyncTask

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Bound cache service, null until cacheConnection connects. While it is null, the download,
     * cache-and-play and delete actions start the service with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the four
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop; it alone
     * guards the cache bindService in onStart.
     */
    private boolean cacheBound;
    /**
     * Created in onStart only when null, so a second onStart without onStop does not register it
     * twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Negative indexes are ignored. Any other row index goes unchanged to playTrackAt, which makes
     * it the local current index and asks the service to play it.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if(index < 0)
            return;

        playTrackAt(index);

        getEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the row index in the item id, and
     * onContextItemSelected switches on the group and reads the row back. For example,
     * long-pressing row 7 and choosing share yields group 4 and item id 7, so case 4 shares the
     * item at position 7.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu with no header and no entries.
        if(playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // With no item at the index, the header uses a generic title and no track-info entry is
        // offered.
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a device with telephony; the notification and
        // alarm entries depend on their flags alone.
        if(ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled)
        {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled)
        {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled)
        {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Download, cancel and delete are all offered for any cacheable item, whatever its current
        // cache state.
        if(item != null && item.isCacheable())
        {
            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio629669_activity_title);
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
     * parentChecker is static and shared by all instances; it is asked about reachability with the
     * key "material".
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

    //=============================================
    //  Lifecycle events
    //=============================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The rest of onCreate looks up views, so the content layout must be in place once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Must be assigned here, before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio629669_activity_title);

        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is optional; without it, the button lookups below find nothing and the
        // buttons stay without listeners.
        if(stubMusicControls != null)
        {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            //  the inflated view keeps the id of the stub
            stubMusicControls.setInflatedId(View.NO_ID);
            View vMusicControls = stubMusicControls.inflate();
            // If inflation yields no view, the stub is hidden.
            if(vMusicControls == null)
            {
                stubMusicControls.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached from an earlier lookup. Each control that exists in the
        // layout gets this activity as its click listener, and onClick tells them apart by id.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the controls, the list view is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app-name resource as not yet resolved; both share actions use it for their
        // fallback text.
        if(appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A saved pendingItem means a track-info lookup was in flight, and it counts as showing
        // info, so the playlist load below uses a max age of 0.
        boolean showingInfo = false;
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;
            // Restores the url that isTrackChanged compares against, under the key it was saved
            // with.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status is pushed back into the title view.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags bring back the refresh spinner request, the refresh menu item and
            // the expandable mode after recreation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            // -1 when the extra is absent, meaning no explicit track to start.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        //  prevents auto-start on screen rotation
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // When the playlist manager is idle, the playlist is set up now. Otherwise a load or
        // expansion started earlier, possibly before a configuration change, delivers it later by
        // broadcast.
        if(!Audio629669_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists come from the saved JSON file, and needRefresh keeps the
            // refresh item in the options menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio629669_track_types, R.array.Audio629669_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                // The maximum age of the saved file is 86400000 ms, which is 24 * 60 * 60 * 1000,
                // one day.
                long maxAge = 86400000L;
                if(showingTrackInfo || showingInfo)  //  avoid any interruptions while showing info dialog
                {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else
            {
                // A fixed playlist is built directly from the four resource arrays with the saved
                // modes, and refreshAdapter shows it and may start auto-play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio629669/playlist_1";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio629669_track_files, R.array.Audio629669_track_titles,
                    R.array.Audio629669_track_descriptions, R.array.Audio629669_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshAdapter();
            }
        }
        else    //  playlist loading may still be occurring, even after configuration change
        {
            // On a fresh start the expandable flags are computed again; after recreation the
            // restored values are kept. The spinner restarts only while an expansion is running.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio629669_track_types, R.array.Audio629669_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio629669_PlaylistManager.isExpanding(this) )
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad fills the same container again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarTheme takes its colors from the toolbar
        // theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running track-info lookup and drops the item and service references before
        // the base class runs its own teardown.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns from the system write-settings screen. For example, choosing ringtone on row 5
        // without the permission calls requestWriteSettings(1, 5). If the permission is now
        // granted, this continues with requestStoragePermission(1, 5); otherwise both pending
        // values go back to -1.
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 equal the context-menu group numbers and map to the ringtone,
        // notification and alarm types. The pending request is cleared after any result, including
        // codes passed on to the base class.
        switch(requestCode)
        {
        case    1:
            // An empty result array counts as a denial.
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case    2:
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case    3:
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status decides:
        // EXPANDED runs a new expansion, SAVED reloads the file with the same one-day limit as
        // onCreate, and other statuses change nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio629669_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylistFile(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained across a configuration change; onPause sets it back
        // to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys match the ones onCreate reads back. The scroll offset is written only while the
        // info dialog is showing and has a scroll view; otherwise the key is absent and onCreate
        // restores 0.
        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved, and its presence makes onCreate treat the info
        // dialog as showing.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list position and the playlist's player state and index to this activity's own
        // preferences; restoreListScroll reads the position back.
        saveListScroll();

        retainingConfig = false;
    }

    @Override
    public void onStart()
    {
        // Sets up the playback binding, the four local receivers and the cache binding, which
        // onStop releases. serviceBinding stays true from here until onStop, so a bind already in
        // flight is not requested again.
        super.onStart();

        // Read on each start; the bind intent below still sends player type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, so repeated onStart calls without onStop do not
        // register duplicates.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache binding is guarded by cacheBound alone.
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Usually runs before the service connects, so it shows the idle no-track layout until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so a second save is
        // not started on top of one that is running.
        if(playlistExpandable && !Audio629669_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Cancelling with interruption lets the cache pass stop between rows.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound only once the connection has arrived. Both flags are reset, so
        // the next onStart binds again.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The view references are dropped and looked up again lazily by updateSeekBar and
        // setTrackTitle.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        // Controls are told apart by view id.
        int id = view.getId();
        if(id == R.id.play)
        {
            // Without a bound service the play button does nothing. Otherwise the local playlist
            // is handed over and play starts at its current index, or at 0 when there is no
            // playlist.
            if(audioService != null)
            {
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
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the rows are redrawn, without starting playback.
            if(isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
            // SEQUENTIAL.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Each tap moves through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if(shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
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

        // The refresh item exists only for expandable playlists. If a spin was requested before
        // the menu existed, refreshSpinning is still true and the spinner starts now.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. Anything else goes to the base class, including the two
        // shuffle cases, which leave handled false.
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll is saved first because the expanded playlist reaches refreshAdapter,
                // which restores the saved position.
                saveListScroll();

                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                handled = true;
            }
            break; // case R.id.refresh:

            case R.id.goto_current_track:
            {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break; //  case R.id.goto_current_track:

            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break; //  case R.id.stop:


            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break; //  case R.id.shuffle_mode_on:

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break; //  case R.id.shuffle_mode_off:

            case R.id.repeat_mode_off:
                // Repeat changes from the menu require a playlist; without one they are not marked
                // handled.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break; //  case R.id.repeat_mode_off, _single, _all:

            case R.id.share:
            {
                String text = "";

                //  if the service is currently playing, share the service's track
                if(audioService != null && audioService.hasTrack())
                {
                    // For example, now-playing text "Song A" on a remote item yields listening_to
                    // formatted with "Song A", then a space and the item url. Text equal to the
                    // no_track string is not used.
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)) )
                    {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null)
                    {
                        if(item1.isRemote())
                        {
                            if(text.length() > 0)
                            {
                                text = text + " ";
                            }
                            text = text + item1.url;
                        }
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the local current item is formatted by
                    // getListeningText.
                    AudioItem item1 = playlist.getCurrentItem();
                    text = getListeningText(item1);
                }

                // With nothing to share, the text names the app label of appNameResId.
                if(text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Sent as plain text through ACTION_SEND without a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
            }
            handled = true;
            break; // case R.id.share:

        }   // switch(item.getItemId())

        if(handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row index travels as the item id; -1 marks entries that carry no row, and those are
        // left to the base class.
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);

        // Groups 1, 2, 3, 4, 6, 12, 13 and 19 are the ones onCreateTrackContextMenu adds. Any
        // group without a case goes to the base class.
        int groupId = item.getGroupId();
        switch (groupId)
        {

        case 6:     //  track info
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    // Stored before showDialog because onPrepareDialog reads pendingItem to start
                    // the lookup.
                    pendingItem = audioItem;
                    showDialog(AudioActivityDialogs.AUDIO_TRACK_INFO_GETTING_INFO);
                }
            }
            break;

        case 14:
        case 15:
            // Both groups play the row through playTrackAt.
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:    //  pause
            // Pause and stop act only when the row is the current index of the playlist the
            // service holds; the service's auto-play is switched off first.
            if(audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:    //  stop
            if(audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 18:    //  stop and set index
            if(audioService != null && playlist != null)
            {
                // Rewinds the row. When the service is on this track, it seeks to 0 and the cached
                // progress is reset. For any other row, only the cached progress is reset, which
                // needs the bound cache service. Rows are redrawn only when something was reset.
                boolean restart = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    restart = true;
                }
                else if(cacheService != null)
                {
                    cacheService.setProgress(playlist.getUrl(position), 0);
                    restart = true;
                }
                if(restart)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 12:    //  download
            // Live streams and items that are not cacheable are never downloaded. Without a bound
            // cache service, the request goes out as a DOWNLOAD intent with auto-play off.
            if(playlist != null)
            {
                AudioItem item1 = playlist.getItem(position);
                if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                {
                    if(cacheService != null)
                    {
                        cacheService.startDownload(item1.url);
                    }
                    else
                    {
                        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item1.url);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Cancel needs the bound cache service; without one nothing is sent.
            if(playlist != null && cacheService != null)
            {
                AudioItem item1 = playlist.getItem(position);
                if(item1 != null)
                {
                    cacheService.cancelDownload(item1.url);
                }
            }
            break;

        case 11:    //  cache and play
            // Downloads the item and sets up its playback. The play intent names the row index,
            // the playlist id and the manager prefix, and carries a second PendingIntent that
            // loads the playlist JSON file. The play PendingIntent goes to the cache service
            // together with the auto-play flag. Each PendingIntent gets its own code from
            // RequestCodes.next().
            if(playlist != null)
            {
                AudioItem item1 = playlist.getItem(position);
                if(item1 != null && item1.isCacheable() && !item1.type.isLiveStream())
                {
                    PendingIntent intent = null;
                    int requestCode = RequestCodes.next();

                    Playlist playlist1 = playlist;
                    String title = item1.title;
                    Intent playServiceIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                    playServiceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
                    playServiceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                    if(playlist1 != null)
                    {
                        playServiceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", playlist1.id);
                    }
                    playServiceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629669_PlaylistManager.getPrefix());

                    if(title != null && !title.isEmpty())
                    {
                        playServiceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                    }
                    Intent playlistLoadIntent = Audio629669_PlaylistManager.createLoadIntent(this, "Audio629669_playlist.json");
                    PendingIntent playlistLoadedIntent = PendingIntent.getService(this, RequestCodes.next(),
                        playlistLoadIntent, 0);
                    playServiceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", playlistLoadedIntent);

                    intent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);

                    if(intent != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(item1.url, false, true, intent);
                        }
                        else
                        {
                            Intent intent1 = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            intent1.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item1.url);
                            intent1.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                            intent1.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", intent);
                            startService(intent1);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }   // if(playlist != null)

        break;

        case 1:     //  ringtone
            // The three tone groups share one flow. Without write-settings permission, the user is
            // first sent to the system screen; otherwise the storage permission is checked next.
            // The group number doubles as the pending request type.
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                {
                    requestStoragePermission(1, position);
                }
                else
                {
                    requestWriteSettings(1, position);
                }
            }
            break;

        case 2:     //  notification sound
            if(notificationEnabled)
            {
                if(canWriteSettings())
                {
                    requestStoragePermission(2, position);
                }
                else
                {
                    requestWriteSettings(2, position);
                }
            }
            break;

        case 3:     //  alarm sound
            if(alarmEnabled)
            {
                if(canWriteSettings())
                {
                    requestStoragePermission(3, position);
                }
                else
                {
                    requestWriteSettings(3, position);
                }
            }
            break;


        case 19:    //  delete
            // Delete goes to the bound service directly, or as a DELETE intent that starts it.
            if(playlist != null)
            {
                AudioItem item1 = playlist.getItem(position);
                if(item1 != null)
                {
                    if(cacheService != null)
                    {
                        cacheService.deleteFromCache(item1.url);
                    }
                    else
                    {
                        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item1.url);
                        startService(intent);
                    }
                }
            }
            break;

        case 4:     //  share
            // Share builds the same kind of text as the toolbar share, but for the long-pressed
            // row. A missing item or playlist shows a toast and nothing is sent.
            if(shareEnabled)
            {
                Intent sendIntent = null;

                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null)
                    {
                        String text = getListeningText(item1);
                        if(text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                if(sendIntent != null)
                {
                    startActivity(sendIntent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);

        }   //  switch (item.getGroupId())

        // Reached for each group that has a case, whether or not it acted.
        return true;
    }

    /**
     * Ids of the managed dialogs shown with showDialog and dropped with removeDialog.
     */
    interface AudioActivityDialogs
    {
        static int AUDIO_TRACK_INFO = 2;                //  track info dialog
        static int AUDIO_TRACK_INFO_GETTING_INFO = 3;   //  progress dialog while the track info is read
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and cached by the activity, then refreshed in
        // onPrepareDialog each time they are shown.
        Dialog dialog = null;

        switch (id)
        {
        case AudioActivityDialogs.AUDIO_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
            // position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops refilling the
            // view and a saved state no longer marks info as showing.
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;

        case AudioActivityDialogs.AUDIO_TRACK_INFO_GETTING_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup, and removeDialog discards the
            // cached dialog so the next show creates a new one. Nothing happens when no task is
            // pending.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //  Cancel the background task.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(AudioActivityDialogs.AUDIO_TRACK_INFO_GETTING_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown.
        super.onPrepareDialog(id, dialog);

        if(id == AudioActivityDialogs.AUDIO_TRACK_INFO)
        {
            // The info view is filled only while showingTrackInfo is true, which showTrackInfo
            // sets before calling showDialog.
            if(showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the no-title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }
                    // Each optional section has a heading, a divider line and a text view. All
                    // three are shown for a non-empty value and set to GONE for an empty one, so
                    // no blank heading is left behind. The same pattern repeats for album, year,
                    // stream data and description.
                    View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (vArtistHeading != null)
                        {
                            vArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (vArtistLine != null)
                        {
                            vArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vArtistHeading != null)
                        {
                            vArtistHeading.setVisibility(View.GONE);
                        }
                        if (vArtistLine != null)
                        {
                            vArtistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (vAlbumHeading != null)
                        {
                            vAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (vAlbumLine != null)
                        {
                            vAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vAlbumHeading != null)
                        {
                            vAlbumHeading.setVisibility(View.GONE);
                        }
                        if (vAlbumLine != null)
                        {
                            vAlbumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View vYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (vYearHeading != null)
                        {
                            vYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (vYearLine != null)
                        {
                            vYearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vYearHeading != null)
                        {
                            vYearHeading.setVisibility(View.GONE);
                        }
                        if (vYearLine != null)
                        {
                            vYearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Stream data comes from showTrackInfo and is empty unless stream metadata was
                    // found.
                    View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (vShoutcastHeading != null)
                        {
                            vShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (vShoutcastLine != null)
                        {
                            vShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vShoutcastHeading != null)
                        {
                            vShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (vShoutcastLine != null)
                        {
                            vShoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (vDescriptionHeading != null)
                        {
                            vDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (vDescriptionLine != null)
                        {
                            vDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout through post,
                            // because the scroll view has no content height yet when the text is
                            // set. It is restored only when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (vDescriptionHeading != null)
                        {
                            vDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (vDescriptionLine != null)
                        {
                            vDescriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }   // if(trackInfoView != null)
            }
        }
        else if(id == AudioActivityDialogs.AUDIO_TRACK_INFO_GETTING_INFO)
        {
            if(pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // A live stream is looked up only when its url differs from lastUrl; otherwise the
                // info dialog opens at once with empty stream data.
                if(item.type.isLiveStream())
                {
                    if(isTrackChanged(item.url))
                    {
                        pendingItem = item;

                        StreamInfoTask2.DownloadListener callback = new Audio629669TrackDownloadListener(this, item);
                        StreamInfoTask2 task2 = new StreamInfoTask2(callback);
                        pendingTask = task2;
                        task2.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio629669TrackInfoLoadedCallback(this, item);
                    // Assets are opened relative to the playlist folder. For example, folder
                    // "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or empty folder uses
                    // the url alone.
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and a
                            // runnable built with this item is posted to the handler instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Audio629669ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets are read from their url by StreamInfoTask.
                        StreamInfoTask task1 = new StreamInfoTask(callback);
                        pendingTask = task1;
                        task1.execute(item.url);
                    }
                }
            }   //  if(pendingItem != null)
            else if (handler != null)
            {
                // Without a pending item, an error runnable is posted instead of starting a
                // lookup.
                handler.post(new Audio629669TrackInfoErrorRunnable(this));
            }
        }       // if(id == AudioActivityDialogs.AUDIO_TRACK_INFO_GETTING_INFO)
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the matching entry in each submenu according to the current modes, which come
        // from preferences first.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                // The on entry is the default; only SEQUENTIAL selects off.
                int selectedId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selectedId = R.id.shuffle_mode_off;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if(selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if(selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //  These broadcasts only describe the playlist playing in the service
            if(!isCurrentPlaylistPlaying())
                return;

            if("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws on null
                // or on any other value.
                String stateStr = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
                intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);

                switch(playbackState)
                {
                // Stopped resets progress to 0:00, shows the play button and clears the title,
                // unless the title already shows the no-track text.
                case Stopped:
                    if(seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    if(statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false)
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing rereads duration and position and restarts the one-second progress
                    // ticks through updateSeekBar.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    break;

                // Preparing shows the service's now-playing text and the pause button, with
                // progress back at 0:00.
                case Preparing:
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Paused shows the play button and starts the blinker, which toggles the
                // current-time view on each tick.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Rows are redrawn after each state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are ignored until the seek bar has been looked up.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
                {
                    // Null or empty text becomes the no-track string.
                    if(text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        //  keep the title empty while stopped, unless it shows "no track"
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if(statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)
                            {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
            }
            else if("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if(errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }

        }
    }   // AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
            }

        }
    }   // SetRingtoneReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Redraws each row for every status-change, downloaded or deleted broadcast from the
            // cache service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }

    }   // AudioCacheServiceReceiver

    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        // Asks the manager service to load the saved JSON playlist no older than the given age.
        // The outcome comes back as PLAYLIST_LOADED, which installs the playlist, or
        // PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.action.LOAD", null, this, Audio629669_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629669_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Loaded and expanded playlists are read from the manager's static holder, not from
            // the intent.
            String action = intent.getAction();

            if("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one. It is true when the service is bound and has no playlist or
                // holds the same one.
                boolean restart = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before the swap so the new playlist keeps the current shuffle and repeat
                // settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist1 = Audio629669_PlaylistManager.getLoadedPlaylist();
                if(playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Brings the service's position and state into the new playlist before the
                    // adapter sees it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved back at once through savePlaylist.
                    savePlaylist();

                    if (restart)
                    {
                        audioService.setPlaylist(Audio629669.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // With the service paused on this playlist, the blinker restarts so the paused
                    // state stays visible.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load but without savePlaylist, because the expand request itself
                // carries SAVE_AFTER_EXPANDING; it also ends the refresh spinner.
                boolean restart = ( audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist1 = Audio629669_PlaylistManager.getLoadedPlaylist();
                if(playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restart)
                    {
                        audioService.setPlaylist(Audio629669.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if(!"com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts reach this point; SAVED needs no change on screen. The
                // STATUS extra must be a PlaylistStatus name, and only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
        }   //  onReceive
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // A background of -1 means no swatch color; then only the foreground tint is applied.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null)
            {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A foreground of -1 makes applyToolbarTheme use the theme colors.
        applyToolbarTheme(fgColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //=============================================
    //  Private methods
    //=============================================

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName()
    {
        // Always "audio_event": "Audio" in lower case plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    private String getListeningText(AudioItem item)
    {
        // Builds share text for an item. For example, title "Nocturne", artist "Artist", no album,
        // year "1990" and remote url u give "Nocturne (Artist, 1990) u". Without a title only the
        // url is used; a null item leaves the inner text empty. The result is always wrapped in
        // the listening_to format.
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear)
                {
                    text = text + " (";
                    if(hasArtist)
                    {
                        text = text + artist;
                        if(hasAlbum)
                        {
                            text = text + ", " + album;
                        }
                        if(hasYear)
                            text = text + ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        text = text + album;
                        if(hasYear)
                            text = text + ", " + year;
                    }
                    else if(hasYear)
                        text = text + year;

                    text = text + ")";
                }
                if(item.isRemote())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + item.url;
                }
            }
            else
            {
                String url = item.url;
                if( url != null && url.length()> 0)
                {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void syncServicePlaylist(Playlist playlist)
    {
        //  Keeps the service's position when it is playing the same playlist, then hands the playlist to the service
        if(audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();
                if(!servicePlaylist.matches(this.playlist))
                {
                    // A different playlist ends the method here, so nothing is handed over and the
                    // service keeps its own.
                    if(!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if its item there is the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by url.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if(currentItem != null)
                        {
                            currentIndex = playlist.indexOf(currentItem);
                            if(currentIndex == -1)
                            {
                                currentIndex = playlist.indexOf(currentItem.url);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's position as it was.
                    if(playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state travels with the playlist; saveListScroll later
                // stores it by name.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean show)
    {
        // Exactly one of play and pause is visible: pause only when show is true and the service
        // holds this playlist.
        boolean playing = show && isCurrentPlaylistPlaying();
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar()
    {
        // Looked up again on each call, since onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The bar is live only when the service holds this playlist, whether it is playing,
            // paused or stopped.
            if(audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the view is missing or the
                    // title is unset or the no-track text, so an error message shown as title is
                    // kept.
                    if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String time = "0:00";
                    // -1 means no position, and progress and time show 0 instead.
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if(audioService.isPlaying())
                    {
                        // First tick of progressRunnable, which then reposts itself every second
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else    //  No track is playing
                {
                    seekBar.setProgress(0);
                }

                // Attached on each call, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the setProgress calls from the ticks arrive with
                        // fromUser false.
                        if(fromUser && audioService != null)
                        {
                            if(isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // audioService is non-null in this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else    //  Either the service is null, or the active playlist != the current playlist
            {
                // Idle layout: the bar is disabled, the controls show no track, and the rows are
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyToolbarTheme(int fgColor)
    {
        if(fgColor == -1)
        {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(attr != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attr));
            }
        }
        else
        {
            primaryColor = fgColor;
        }
        //  The shuffle and repeat indicators use the secondary color, derived from the toolbar theme if possible
        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(attr != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, attr), primaryColor);
        }

        // Play, pause, previous, next, the title and both times use the primary color. Shuffle and
        // repeat get the secondary color, which updateShuffleIndicator and updateRepeatIndicator
        // switch to primary while a mode is active.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTrackTitle = (TextView) findViewById(R.id.track_title);
        if(tvTrackTitle != null)
        {
            tvTrackTitle.setTextColor(primaryColor);
        }

        TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
        if(tvTimeCurrent != null)
        {
            tvTimeCurrent.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTimeTotal = (TextView) findViewById(R.id.time_total);
        if(tvTimeTotal != null)
        {
            tvTimeTotal.setTextColor(primaryColor);
        }
    }   // applyToolbarTheme

    private void expandPlaylist()
    {
        // Asks the manager service to rebuild the playlist from the four resource arrays, passed
        // as resource ids, and to save it afterwards. The manager's holder is first seeded with a
        // playlist carrying only path, load mode, owner and saved modes. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio629669_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio629669/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio629669_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629669_track_files);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629669_track_titles);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629669_track_descriptions);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629669_track_types);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629669_playlist.json");
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and cached; if it is missing, the text is dropped.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
   }

    private void setTrackTitle(String title)
    {
        // Updated even when no title view exists, so the saved state and the no-track checks still
        // see the latest title.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds the same playlist, including while stopped or paused; it
        // does not check whether audio is playing.
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void refreshAdapter()
    {
        // Installs the playlist in the list and runs auto-play at most once. For example,
        // AutoPlayTrack 3 with the service stopped plays row 3; the index is then reset to -1 and
        // autoPlayPending cleared, whether or not it played.
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629669));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the position saved by saveListScroll after each data swap.
        restoreListScroll();
        // Auto-play needs both a playlist and the bound service; if the service is not bound yet,
        // onServiceConnected runs the same checks.
        if(playlist != null && audioService != null)
        {
            if(autoPlayIndex >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // A playing service is never interrupted, and a paused one only when it is paused
                // on a different playlist.
                if(audioService.isStopped() ||
                    (audioService.isPaused() && isSame == false) )
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                    (audioService.isPaused() && isSame == false) )
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrackAt(int index)
    {
        // The item is read from the adapter, so nothing plays until the adapter exists; the list
        // view is used without a null check.
        if(playlist != null)
        {
            // Set first so the playlist handed over below already points at the track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
            startService(intent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used for bindService, and
            // onServiceConnected then refreshes the seek bar.
            if(!serviceBound)
            {
                serviceBinding= true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference wins. getSavedRepeatMode returns a value whenever preferences exist,
        // defaulting to OFF, so the playlist, service and OFF fallbacks are reached only when
        // getPrefs returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
                {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final
        // fallback.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // A stored string that is not a ShuffleMode name makes valueOf throw.
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // A stored string that is not a RepeatMode name makes valueOf throw.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return null;
    }


    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies a shuffle mode to both playlists and stores it. SHUFFLE reshuffles the local
        // playlist; the service's playlist is reshuffled only when hasSameOrder reports an order
        // different from the local one. The preference is written with commit, which is
        // synchronous, and a null or empty message shows no toast.
        Playlist servicePlaylist = null;
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reShuffle = true;
                if(playlist != null)
                {
                    reShuffle = servicePlaylist.hasSameOrder(playlist) == false;
                }
                if (reShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if(prefEdit != null)
            {
                prefEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEdit.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            // SHUFFLE gets the primary tint; SEQUENTIAL and any other mode reset the icon and keep
            // the secondary tint.
            int color = secondaryColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service first, then to the local playlist, the indicator and the
        // REPEAT_MODE preference; it is applied even without a playlist.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if(prefEdit != null)
            {
                prefEdit.putString("REPEAT_MODE", repeatMode.name());
                prefEdit.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            // ONE_TRACK has its own icon, while OFF and ALL_TRACKS share one and differ only by
            // tint, secondary versus primary. The filter set after the switch is the one applied
            // last in every case.
            int color = secondaryColor;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // getPreferences store used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void startRefreshAnimation()
    {
        //  Without a menu item yet, the animation is started once the options menu is created
        if(refreshItem != null)
        {
            // A ProgressBar placed as the item's action view replaces its icon while the playlist
            // is rebuilt.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    private void saveListScroll()
    {
        // If no row is completely visible, findFirstCompletelyVisibleItemPosition returns -1 and 0
        // is stored. playlist.playerState must be non-null, since its name is written.
        if(layoutManager != null)
        {
            int positionOfCompletelyVisibleTopItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(positionOfCompletelyVisibleTopItem == -1)
            {
                positionOfCompletelyVisibleTopItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if(prefEdit != null)
                {
                    prefEdit.putInt("listIndex", positionOfCompletelyVisibleTopItem);
                    if(playlist != null)
                    {
                        prefEdit.putString("playerState", playlist.playerState.name());
                        prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEdit.commit();
                }
            }
        }
    }

    private void restoreListScroll()
    {
        // Only the list index is read back and scrolled to.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings check, so it counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.action.SAVE", null, this, Audio629669_PlaylistManager.class);
        intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629669_playlist.json");
        // The holder is set to this playlist before the service starts, so the save request works
        // on it.
        Audio629669_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean isTrackChanged(String url)
    {
        // A null url counts as unchanged, so no stream lookup starts for it.
        return (url != null && !url.equals(lastUrl));
    }
    private void showToast(String message)
    {
        // One Toast is reused, so quick mode changes replace its text rather than queuing several
        // toasts.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        // Stores the request, then asks the user to open the system write-settings screen. OK
        // starts it with REQUEST_WRITE_SETTINGS so onActivityResult can continue; cancel, the
        // negative button or dismissal clears the pending request.
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

        //  display message
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    private void requestStoragePermission(int requestCode, int position)
    {
        // Second step of the tone flow. The code 1, 2 or 3 is passed to requestPermissions so
        // onRequestPermissionsResult can pick the tone type. If already granted, the tone is set
        // at once and the pending values cleared; any other code does nothing.
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains first, and OK requests the
            // permission with pendingRequestType, which was set to requestCode above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //  display message
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio629669.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(text, listener, cancelListener);
            }
            else        //  shouldShowRequestPermissionRationale returns false on first time through
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch(requestCode)
            {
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
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void setAsRingtone(int position, int toneType)
    {
        // Checks in order: external storage mounted, playlist present, valid row, not a live
        // stream, and telephony for ringtones only. Each failure shows its own toast; otherwise
        // SetRingtoneService gets the item, the playlist folder and the tone type.
        if(isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        boolean hasTelephony = hasTelephony();

                        if(!hasTelephony && toneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", toneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(toneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private String getTypeName(int type)
    {
        // Each caller in this class passes one of the three types; any other value throws.
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private void startTitleBlink()
    {
        // Stops the blinker and leaves the current-time view visible; it needs both the blinker
        // and the time view.
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        // Clears the pending lookup, then does the dialog work on the handler's thread. The title
        // gets two line separators and the song title when stream metadata has one, and the stream
        // section lists status, listeners, peak, maximum and bitrate. Artist, album and year are
        // cleared and the scroll resets to the top.
        pendingItem = null;
        pendingTask = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(AudioActivityDialogs.AUDIO_TRACK_INFO_GETTING_INFO);

                    String scText = "";
                    if(info != null && info != ShoutcastMetadata.empty())    //  empty() is non-null for empty results
                    {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if(info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = trackInfoTitle + newline + newline + info.getSongTitle();
                        }
                        // A status of 0 counts as offline; any other value as online.
                        scText = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        {
                        //  no shoutcast metadata; use the data in the item instead
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = scText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AudioActivityDialogs.AUDIO_TRACK_INFO);
                    isTrackChanged(item.url);
                }
            });
        }
    }   // showTrackInfo(ShoutcastMetadata)

    //=============================================
    //  Private static members
    //=============================================

    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean debugMode = true;

    /**
     * Static helper shared by all instances.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    //=============================================
    //  Private members
    //=============================================

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * The track-info fields are filled by showTrackInfo, shown by onPrepareDialog, and saved and
     * restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; when non-null in saved state, onCreate treats the info
     * dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running lookup; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Url compared by isTrackChanged.
     */
    volatile String lastUrl;

    private View trackInfoView;

    /**
     * Refresh menu item, null until the menu is created and whenever needRefresh is false.
     */
    private MenuItem refreshItem;
    private boolean retainingConfig;
    private boolean playlistExpandable;
    /**
     * Set when a spin is requested before the menu item exists, so onCreateOptionsMenu can start
     * it then.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;

    boolean showingTrackInfo;           //  show the dialog in onPrepareDialog if the info string was set
    int appNameResId = -1;             //  the source for the Share activity

    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Current playlist; replaced by loads, expansions, and by onServiceConnected when the service
     * holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle.
     */
    private String statusText;

    /**
     * True only on a fresh launch that did not come from the notification; consumed once by
     * refreshAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no pending request; otherwise 1, 2 or 3 as in the context-menu groups.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private int autoPlayIndex = -1;

    /**
     * Taken from the binder; null until the connection arrives and after onDestroy, and left as is
     * by onServiceDisconnected.
     */
    private AudioService audioService;
    private PlaylistLoader pendingLoad;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private Toast toast = null;

    /**
     * Tints used until applyToolbarTheme assigns theme colors; the primary keeps this value if the
     * toolbar theme attribute is not found.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature flags that gate the context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private boolean serviceBound = false;
    private boolean serviceBinding = false; // bindService is not synchronous
    /**
     * Flipped by the blinker on each tick.
     */
    private boolean blinkToggle = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    //=============================================
    //  Service Connections
    //=============================================

    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; get() may yield null, which the later
            // checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // With the service present, the bar, title and buttons are set from its state.
            updateSeekBar();

            if(audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }

            //  Hand the playlist to the service if it has none; adopt the service's copy if it is the same playlist
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this one, with auto-play
                // off.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // For the same playlist, the activity switches to the service's playlist
                        // object and points the adapter at it, so the rows show the service's
                        // position.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The explicit AutoPlayTrack index is used once and then reset to -1. It overrides
                // auto-play from the start of the list. As in refreshAdapter, either starts only
                // when the service is stopped, or paused on a different playlist.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && isSame == false);
                if(autoPlayIndex >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;                 //  consume the argument
                    autoPlayPending = false;            //  autoPlayIndex takes precedence over autoPlayPending
                }
                else if(autoPlayPending)
                {
                    if(canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then merges this screen's file into it. The
            // service is used without a null check, so get() must return it here.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio629669_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Also drops any pending playlist load reference.
            pendingLoad = null;
        }

    };

    //=============================================
    //  Blink controller
    //=============================================

    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current-time view between visible and invisible.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkToggle ? View.VISIBLE : View.INVISIBLE);
                blinkToggle = !blinkToggle;
            }
        }
    });

    //=============================================
    //  Seek bar runnable
    //=============================================

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Self-repeating progress tick. It reposts every 1000 ms while the service plays and
            // stops after the first tick in which it is not playing. A -1 position shows 0:00, and
            // setProgress clamps -1 to the bar's minimum.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }   // run()
    };

}
