/*
 * Runs an audio playlist screen. It gets a playlist, shows it in a RecyclerView, and forwards
 * play, pause, seek, next, previous, shuffle and repeat requests to a bound AudioService, mostly
 * by starting that service with action intents. Loading, expanding and saving the playlist happen
 * in the playlist manager service, which answers with local broadcasts; PlaylistManagerReceiver
 * swaps in the new playlist, syncs it with the service and redraws. A second bound
 * AudioCacheService downloads and deletes cached tracks for the row context menu. Binding and
 * receiver registration happen in onStart and are undone in onStop. The autoplay fields are shared
 * by onServiceConnected and refreshList, and the pending request fields carry ringtone,
 * notification and alarm requests across the permission screens.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.pm.PackageManager;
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
import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;
import com.rentafen.fayrouz.fai_rouz.Playlist.LoadMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistExpander;
import com.rentafen.fayrouz.fai_rouz.Playlist.RepeatMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the PlaylistAdapter callbacks, so row taps and row context menus come back here
 * carrying the track index.
 */
public class Audio629675 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean assertionsDisabled = true;
   private static ActivityHelper helper = new ActivityHelper();
   /**
    * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
    * no_track string to decide whether a new title may replace it.
    */
   private String statusText;
   /**
    * Direct reference to the bound playback service. It is null until the first connection and is
    * set back to null in onDestroy.
    */
   private AudioService audioService;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and cleared in onStop, so its background loop stops at the next isCancelled check.
    */
   private Audio629675.PlaylistPreloadTask preloadTask;
   /**
    * Inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
    * scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info description. It is saved across recreation and applied
    * again in onPrepareDialog; showTrackInfo resets it to 0 for new info.
    */
   int scrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while dialog 3 shows. It is saved as a Parcelable so a
    * recreated activity starts the fetch again, and it is cleared on success, on cancel and on
    * failure.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Running info fetch. It is cancelled by the progress dialog's cancel and by onDestroy.
    */
   TrackInfoTask infoTask;
   /**
    * URL of the last asset whose info could not be opened. A live stream whose URL equals it skips
    * the network fetch and shows its info without metadata.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources are expanded by the playlist manager service rather than built
    * in place. It gates the load in onCreate, the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Set in onCreate for a fresh launch that did not come from the notification. It is consumed
    * once, by whichever of onServiceConnected and refreshList first has both a playlist and a
    * service.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh entry of the options menu. It is null before onCreateOptionsMenu runs and when the
    * menu drops that entry.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
    * shows the spinner once it finds the refresh entry.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh entry; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is open. It is saved so a recreated activity reopens the dialog, and it
    * makes onCreate request a fresh playlist load with max age 0.
    */
   boolean showingTrackInfo;
   /**
    * Playlist shown in the list. It can be replaced by the service's instance when both hold the
    * same playlist, or by the manager's playlist after a load or expand broadcast.
    */
   private Playlist playlist;
   private PlaylistLoader loadTask;
   /**
    * Views cached by lazy lookups. onStop nulls the title view and the seek bar so the next start
    * finds them again.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * -1 until onCreate looks up the app name resource, which the share text falls back to.
    */
   int appNameResId = -1;
   /**
    * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index, held across the
    * permission dialogs; -1 in either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestArg = -1;
   /**
    * Read again from PodcastPreferences on every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Tint for play, pause, previous, next, the title and time labels, and for shuffle or repeat
    * indicators that are on; applyThemeColors assigns it.
    */
   private int accentColor = -536870913;
   /**
    * Tint for shuffle and repeat indicators that are off. applyThemeColors derives it from the
    * accent colour through the toolbar theme.
    */
   private int iconColor = -536870913;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private int toolbarColor;
   /**
    * serviceBound is set by the connection callback, and bindRequested marks a bindService call
    * made before that callback. onStop clears both after unbinding, so the next onStart binds
    * again.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Visibility switches for the context menu entries and the share action. Each one is checked
    * both when the menu is built and when an entry is chosen.
    */
   private boolean showRingtoneItem = true;
   private boolean showNotificationItem = true;
   private boolean showAlarmItem = true;
   private boolean showShareItem = true;
   private boolean showShareAction = true;
   /**
    * Like the other receivers, it is created and registered in onStart only when null, then
    * unregistered and nulled in onStop, so it is registered at most once per start.
    */
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Visibility the blink runnable applies on its next tick; it flips after every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Built when the activity is constructed, on the main thread, so runnables posted to it run on
    * the UI thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
    * the same way as autoPlayPending but takes priority over it.
    */
   private int autoPlayTrack = -1;
   /**
    * The binder hands over the service object itself, so this activity calls the playback
    * service's methods directly once connected.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName className, final IBinder service) {
         ServiceBinder audioBinder = (ServiceBinder)service;
         Audio629675.this.audioService = (AudioService)audioBinder.serviceRef.get();
         Audio629675.this.serviceBound = true;
         // Controls are redrawn first, so the seek bar and buttons match the service even when no
         // playlist has been loaded yet.
         Audio629675.this.refreshPlaybackUi();
         // Restarts the paused-time blink when the service is already paused on this playlist. The
         // PLAYLIST_LOADED handler makes the same check.
         if(Audio629675.this.audioService != null && Audio629675.this.isCurrentPlaylistPlaying() && Audio629675.this.audioService.getState() == PlaybackState.Paused && Audio629675.this.blinker != null) {
            Audio629675.this.blinker.start();
         }

         if(Audio629675.this.playlist != null && Audio629675.this.audioService != null) {
            Playlist servicePlaylist = Audio629675.this.audioService.getPlaylist();
            // A service with no tracks takes this playlist without autoplay. A service already
            // holding the same playlist keeps its own instance, and that instance replaces the
            // local one and feeds the adapter, so both sides share one current index and one set
            // of modes.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
               Audio629675.this.audioService.setPlaylist(Audio629675.this.playlist);
               Audio629675.this.audioService.startIndex = 0;
               Audio629675.this.audioService.setAutoPlay(false);
            } else if(Audio629675.this.playlist.isSamePlaylist(servicePlaylist)) {
               Audio629675.this.playlist = servicePlaylist;
               Audio629675.this.audioService.startIndex = 0;
               Audio629675.this.audioService.setAutoPlay(false);
               // The adapter may still be null if refreshList has not run yet.
               PlaylistAdapter adapter = (PlaylistAdapter)Audio629675.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // A track index from the launching intent outranks the first-launch request to play
            // track 0. Both flags are cleared so playback starts only once. refreshList consumes
            // the same flags, and whichever of the two runs with both a playlist and a service
            // first does the starting. As in refreshList, either track starts only when the
            // service is stopped, or paused on another playlist.
            boolean isCurrentPlaylistPlaying = Audio629675.this.playlist.isSamePlaylist(Audio629675.this.audioService.getPlaylist());
            if(Audio629675.this.autoPlayTrack >= 0) {
               if(Audio629675.this.audioService.isStopped() || Audio629675.this.audioService.isPaused() && !isCurrentPlaylistPlaying) {
                  Audio629675.this.playTrackAt(Audio629675.this.autoPlayTrack);
               }
               Audio629675.this.autoPlayTrack = -1;
               Audio629675.this.autoPlayPending = false;
            } else if(Audio629675.this.autoPlayPending) {
               if(Audio629675.this.audioService.isStopped() || Audio629675.this.audioService.isPaused() && !isCurrentPlaylistPlaying) {
                  Audio629675.this.playTrackAt(0);
               }
               Audio629675.this.autoPlayPending = false;
            }
         }

         // The indicators are redrawn here because the effective modes can fall back to the
         // service's values when no preference is stored.
         Audio629675.this.updateShuffleIndicator(Audio629675.this.getEffectiveShuffleMode());
         Audio629675.this.updateRepeatIndicator(Audio629675.this.getEffectiveRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
         Audio629675.this.serviceBound = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder cacheBinder = (ServiceBinder)service;
         Audio629675.this.audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
         Audio629675.this.cacheBound = true;
         // Called on each connection: first the shared audio_cache.dat file, then this screen's
         // own cache file.
         Audio629675.this.audioCacheService.selectCache("audio_cache.dat");
         Audio629675.this.audioCacheService.mergeCache("Audio629675_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         Audio629675.this.cacheBound = false;
         // A disconnect also drops loadTask.
         Audio629675.this.loadTask = null;
      }
   };
   // Toggles the elapsed-time text on and off while playback is paused.
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         // Ticks that come before the time view has been found do nothing.
         if(Audio629675.this.timeCurrentView != null) {
            TextView view;
            int visibility;
            // INVISIBLE keeps the label's space, so the controls beside it don't shift while
            // blinking.
            if(Audio629675.this.blinkVisible) {
               view = Audio629675.this.timeCurrentView;
               visibility = View.VISIBLE;
            } else {
               view = Audio629675.this.timeCurrentView;
               visibility = View.INVISIBLE;
            }

            view.setVisibility(visibility);
            Audio629675.this.blinkVisible = !Audio629675.this.blinkVisible;
         }

      }
   });
   /**
    * Re-posts itself on the seek bar every second while the service is playing; refreshPlaybackUi
    * starts the chain.
    */
   private Runnable progressUpdater;

   /**
    * The updater is built here because it refers to itself through this field when it re-posts.
    */
   public Audio629675() {
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio629675.this.audioService != null) {
               if(Audio629675.this.seekBar != null) {
                  int position = Audio629675.this.audioService.getCurrentPosition();
                  // getCurrentPosition returns -1 when there is no position. The bar then gets -1,
                  // which SeekBar clamps to its minimum, and the label shows 0:00.
                  if(position != -1) {
                     Audio629675.this.seekBar.setProgress(position);
                     Audio629675.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio629675.this.seekBar.setProgress(position);
                     Audio629675.this.setCurrentTimeText("0:00");
                  }

                  // The chain stops rescheduling once playback is no longer playing, so a pause or
                  // stop ends the loop by itself.
                  if(Audio629675.this.audioService.isPlaying()) {
                     Audio629675.this.seekBar.postDelayed(Audio629675.this.progressUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Builds the share sentence from the title, then in parentheses whichever of artist, album and
    * year are non-empty, joined by commas, then the URL for remote items. For example, title Song,
    * artist A, no album and year 1970 give Song (A, 1970). Without a title, a non-empty URL alone
    * is used and no further URL is added.
    */
   private String describeItem(AudioItem audioItem) {
      String message = "";
      if(audioItem != null) {
         String trackTitle = audioItem.title;
         if(trackTitle != null && trackTitle.length() > 0) {
            String sectionListTitle = audioItem.artist;
            String sectionTitle = audioItem.album;
            String sectionSubtitle = audioItem.year;
            boolean hasSectionListTitle = sectionListTitle != null && sectionListTitle.length() > 0;
            boolean hasSectionTitle = sectionTitle != null && sectionTitle.length() > 0;
            boolean hasSectionSubtitle = sectionSubtitle != null && sectionSubtitle.length() > 0;
            message = trackTitle;
            // Parentheses appear only when at least one of the three parts is non-empty, so a bare
            // title stays bare.
            if(hasSectionListTitle || hasSectionTitle || hasSectionSubtitle) {
               message = trackTitle + " (";
               if(hasSectionListTitle) {
                  message = message + sectionListTitle;
                  if(hasSectionTitle) {
                     message = message + ", " + sectionTitle;
                  }

                  if(hasSectionSubtitle) {
                     message = message + ", " + sectionSubtitle;
                  }
               } else if(hasSectionTitle) {
                  message = message + sectionTitle;
                  if(hasSectionSubtitle) {
                     message = message + ", " + sectionSubtitle;
                  }
               } else if(hasSectionSubtitle) {
                  message = message + sectionSubtitle;
               }

               message += ")";
            }

            // The URL of a remote item follows a single space, or stands alone if the message is
            // still empty.
            if(audioItem.isRemote()) {
               if(message.length() > 0) {
                  message = message + " ";
               }

               message += audioItem.url;
            }
         } else {
            trackTitle = audioItem.url;
            if(trackTitle != null) {
               if(trackTitle.length() > 0) {
                  message = audioItem.url;
               }
            }
         }
      }

      // The message is formatted through listening_to in every case, including when it is empty.
      return this.getString(R.string.listening_to, message);
   }

   /**
    * requestCode 1, 2 or 3 means ringtone, notification or alarm, and becomes the matching
    * RingtoneManager type as in getSoundTypeLabel. Code and track are kept in the pending fields
    * so the permission callbacks can resume the request.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingRequestArg = trackIndex;
      // This branch runs when external storage writes are not yet allowed.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         DialogInterface.OnClickListener listener;
         // When the user has turned the request down before, an explanation dialog comes first,
         // and its OK button makes the request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            listener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // One listener serves both buttons. Any other value or a cancel clears the pending
                  // request.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio629675.this.pendingRequestCode = -1;
                     Audio629675.this.pendingRequestArg = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The stored sound code is the permission request code, so
                     // onRequestPermissionsResult can dispatch on 1, 2 or 3.
                     ActivityCompat.requestPermissions(Audio629675.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio629675.this.pendingRequestCode);
                     return;
                  default:
                     Audio629675.this.pendingRequestCode = -1;
                     Audio629675.this.pendingRequestArg = -1;
                     return;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio629675.this.pendingRequestCode = -1;
                  Audio629675.this.pendingRequestArg = -1;
               }
            };
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // With storage permission already held, the sound is set at once and the pending pair is
         // cleared. A code outside 1 to 3 sets nothing but still clears the pair.
         switch(requestCode) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }

         this.pendingRequestCode = -1;
         this.pendingRequestArg = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
    * (0 or 24 hours from the callers here). The reply arrives as PLAYLIST_LOADED, or as
    * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.LOAD", (Uri)null, this, Audio629675_PlaylistManager.class);
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629675_playlist.json");
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The info callbacks call this when the fetch ends. The task and the pending item are cleared
    * at once, and the dialog work is posted to handler so it runs on the main thread whichever
    * thread calls this.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
      this.infoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               String lineSep;
               String trackTitle;
               String now;
               // The progress dialog 3 is removed before the info dialog 2 is shown.
               Audio629675.this.removeDialog(3);
               // Non-empty stream metadata adds the current song under the title after a blank
               // line. It also builds a status block with online or offline, current and unique
               // listeners, peak, maximum and bitrate, one per line.
               if(metadata != null && metadata != ShoutcastMetadata.empty()) {
                  lineSep = System.getProperty("line.separator");
                  if(metadata.getSongTitle().length() > 0) {
                     trackTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                  } else {
                     trackTitle = item.title;
                  }

                  now = Audio629675.this.getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSep + Audio629675.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep + Audio629675.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + Audio629675.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep + Audio629675.this.getString(R.string.metadata_bitrate, metadata.bitrate);
               } else {
                  trackTitle = item.title;
                  now = "";
               }

               // Artist, album and year are set empty, so onPrepareDialog hides those rows; only
               // the title, the stream block and the description can show.
               Audio629675.this.trackInfoTitle = trackTitle;
               Audio629675.this.trackInfoShoutcast = now;
               Audio629675.this.trackInfoArtist = "";
               Audio629675.this.trackInfoAlbum = "";
               Audio629675.this.trackInfoYear = "";
               Audio629675.this.trackInfoDescription = item.description;
               // Reset so that a newly shown description opens at its top.
               Audio629675.this.scrollY = 0;
               Audio629675.this.showingTrackInfo = true;
               Audio629675.this.showDialog(2);
               Audio629675.this.isNewBadHtml(item.url);
            }
         });
      }

   }

   /**
    * SHUFFLE keeps whatever drawable the button has and only switches to the accent tint. Every
    * other mode resets the shuffle drawable and uses the inactive tint. A layout without the
    * indicator is left alone.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * Sets the mode on the local playlist and on the service's playlist. The service copy is
    * reshuffled only when hasSameOrder says it does not already match the local order, so one
    * instance shared by both is not shuffled twice. Then the indicator is redrawn, the mode is
    * saved under PLAYLIST_MODE, and a non-empty message is shown as a toast.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if(shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one drawable.
    * Both repeating modes take the accent tint, and OFF and any other value take the inactive
    * tint.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         switch(repeatMode) {
         case OFF:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            // This call replaces the filter set on the line before, so ALL_TRACKS shows the accent
            // tint.
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
         }

      }
   }

   /**
    * Unlike shuffle, the mode reaches the service through its own setRepeatMode rather than its
    * playlist. The local playlist, the indicator and the REPEAT_MODE preference follow.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One click listener serves both OK and Cancel and tells them apart by its which argument. A
    * back press or a touch outside goes to cancelListener.
    */
   private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(prompt).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only when playing and the service is on this playlist. VISIBLE and GONE make
    * exactly one of the two buttons occupy the slot.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isCurrentPlaylistPlaying()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         // Looked up lazily because the controls come from the ViewStub inflated in onCreate.
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True for any non-null URL that differs from lastBadHtml. A null URL counts as not new, so
    * such a stream shows its info without a fetch.
    */
   private boolean isNewBadHtml(String html) {
      boolean isNewBadHtml;
      if(html == null) {
         isNewBadHtml = false;
      } else if(html.equals(this.lastBadHtml)) {
         isNewBadHtml = false;
      } else {
         isNewBadHtml = true;
      }

      return isNewBadHtml;
   }

   /**
    * Used when Settings.System.canWrite is false. The confirm dialog opens the system
    * write-settings screen for this package with request code 50, and onActivityResult checks
    * again and resumes with the stored pair.
    */
   private void setWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingRequestArg = trackIndex;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio629675.this.pendingRequestCode = -1;
               Audio629675.this.pendingRequestArg = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
               Audio629675.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio629675.this.pendingRequestCode = -1;
               Audio629675.this.pendingRequestArg = -1;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio629675.this.pendingRequestCode = -1;
            Audio629675.this.pendingRequestArg = -1;
         }
      };
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.sync();
            // A service playlist that already matches the local one needs no remapping. One that
            // is a different playlist altogether leaves the service untouched.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's own index is trusted only if it points at the service's current
               // item. Otherwise that item is looked up in the new playlist, first as an item and
               // then by URL, giving -1 if it is not found.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An invalid index such as -1 leaves the new playlist's own current index in place.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playerState = this.audioService.getState();
         }

         // Reached also when the service had no playlist; startIndex is reset to 0 after every
         // hand-over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * One Toast is reused, so rapid changes replace its text instead of queueing several toasts.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * A swatch of -1 means the accent comes from the primary colour of the theme named by the
    * toolbar_theme attribute, or stays unchanged when that attribute resolves to 0. Any other
    * swatch becomes the accent directly. iconColor starts as the accent and becomes the theme's
    * inactive variant when the attribute resolves. onCreate calls this with -1, and
    * onToolbarSwatchReady calls it with the title swatch.
    */
   private void applyThemeColors(int swatchColor) {
      int theme;
      if(swatchColor == -1) {
         theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(theme != 0) {
            swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
            this.accentColor = swatchColor;
         }
      } else {
         this.accentColor = swatchColor;
      }

      this.iconColor = this.accentColor;
      theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(theme != 0) {
         this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), this.accentColor);
      }

      // Each control is tinted only if the inflated layout contains it.
      ImageView controlButton = (ImageView)this.findViewById(R.id.play);
      if(controlButton != null) {
         controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.pause);
      if(controlButton != null) {
         controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

      controlButton = (ImageView)this.findViewById(R.id.prev);
      if(controlButton != null) {
         controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.next);
      if(controlButton != null) {
         controlButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(controlButton != null) {
         controlButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(controlButton != null) {
         controlButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.accentColor);
      }

   }

   /**
    * The checks refuse in this order: no mounted external storage, no playlist, a bad index or
    * missing item, a live stream, then a ringtone on a device with no phone radio. Only after all
    * of them is SetRingtoneService started with the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void setAsSound(int trackIndex, int soundType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               audioItem = this.playlist.getItem(trackIndex);
            }

            if(audioItem != null) {
               if(audioItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
               } else if(!this.isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
      }

   }

   private void setTotalTimeText(String timeText) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(timeText);
      }

   }

   /**
    * Makes position current, then hands this playlist to the service and starts it with the play
    * action and TRACK_INDEX. Nothing happens if the adapter has no item there or audioService is
    * null. After a disconnect it binds again with the same intent, and the refresh comes from
    * onServiceConnected.
    */
   private void playTrackAt(int position) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem audioItem = null;
      if(adapter != null) {
         audioItem = (AudioItem)adapter.getItem(position);
      }

      if(audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Nulling the view makes refreshPlaybackUi treat the title as unset and take the
         // service's now-playing text.
         this.trackTitleView = null;
         if(this.serviceBound) {
            this.refreshPlaybackUi();
         } else {
            this.bindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         }
      }

   }

   private void setCurrentTimeText(String timeText) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(timeText);
      }

   }

   /**
    * Always yields audio_event.
    */
   private static String getEventPrefix() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to their label resource. Any other type throws
    * IllegalArgumentException, so callers pass only those constants.
    */
   private String getSoundTypeLabel(int type) {
      int res;
      switch(type) {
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

      return this.getString(res);
   }

   private void setTrackTitle(String title) {
      // Stored even when the view is missing, so the title still reaches onSaveInstanceState.
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Builds a playlist shell from the path, the automatic load mode, the effective modes and the
    * owner class, without the track resources that onCreate's in-place build adds. It places the
    * shell in the manager's static current playlist, then asks the manager to expand the four
    * track arrays and save the result to the JSON file. The spinner stays up until
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio629675_PlaylistManager.class);
      PlaylistExpander expander = new PlaylistExpander(this);
      expander.path = "Audio629675/playlist_7";
      expander.loadMode = LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getEffectiveShuffleMode();
      expander.repeatMode = this.getEffectiveRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio629675_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629675_track_files);
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629675_track_titles);
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629675_track_descriptions);
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629675_track_types);
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629675_playlist.json");
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshProgress();
   }

   /**
    * Creates the adapter on first use and otherwise points it at the current playlist, then
    * restores the saved scroll position. After that it consumes one autoplay request: an intent
    * track index wins over the fresh-launch request for track 0. Either starts only when the
    * service is stopped, or paused on another playlist. Without both a playlist and a service the
    * flags stay set for onServiceConnected.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio629675));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if(this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylistPlaying;
            if(this.autoPlayTrack >= 0) {
               isCurrentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylistPlaying) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               if(!this.autoPlayPending) {
                  return;
               }

               isCurrentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylistPlaying) {
                  this.playTrackAt(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * The mode preferences live in this named file, separate from the per-activity
    * getPreferences file that holds the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Order of sources is the saved preference, then the playlist, then the service, then OFF.
    * While getPrefs returns a file, the stored value or its OFF default is what comes back, so the
    * later sources apply only when getPrefs returns null.
    */
   private RepeatMode getEffectiveRepeatMode() {
      RepeatMode repeatModeToUse = this.getSavedRepeatMode();
      if(repeatModeToUse == null) {
         if(this.playlist != null) {
            repeatModeToUse = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatModeToUse = this.audioService.getRepeatMode();
         } else {
            repeatModeToUse = RepeatMode.OFF;
         }
      }

      return repeatModeToUse;
   }

   /**
    * Same order of sources as the repeat mode, ending at SEQUENTIAL.
    */
   private ShuffleMode getEffectiveShuffleMode() {
      ShuffleMode shuffleModeToUse = this.getSavedShuffleMode();
      if(shuffleModeToUse == null) {
         if(this.playlist != null) {
            shuffleModeToUse = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleModeToUse = this.audioService.getShuffleMode();
         } else {
            shuffleModeToUse = ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleModeToUse;
   }

   private RepeatMode getSavedRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      RepeatMode mode;
      if(prefs != null) {
         // valueOf throws IllegalArgumentException for a stored string that is not a constant
         // name; setRepeatMode always stores name().
         mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      return mode;
   }

   private ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      ShuffleMode shuffleMode;
      if(prefs != null) {
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      } else {
         shuffleMode = null;
      }

      return shuffleMode;
   }

   /**
    * Reads listIndex from this activity's own getPreferences file, 0 if never saved, and scrolls
    * to it.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

   }

   /**
    * Saves the first fully visible row, or 0 when no row is fully visible. With a playlist it also
    * saves the player state and current track. It runs in onPause and before a manual refresh.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", index);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * False whenever the service or the playlist is missing; otherwise the answer comes from
    * isSamePlaylist.
    */
   private boolean isCurrentPlaylistPlaying() {
      boolean isCurrentPlaylistPlaying;
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         isCurrentPlaylistPlaying = true;
      } else {
         isCurrentPlaylistPlaying = false;
      }

      return isCurrentPlaylistPlaying;
   }

   private boolean canWriteSettings() {
      boolean canWrite;
      // Before API 23 there is no separate write-settings grant, so writing counts as allowed.
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * The ringtone entry and ringtone setting both depend on this answer.
    */
   private boolean isPhone() {
      TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      boolean isPhone;
      // A missing TelephonyManager counts as a phone.
      if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         isPhone = false;
      } else {
         isPhone = true;
      }

      return isPhone;
   }

   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      // The literal matches the value of Environment.MEDIA_MOUNTED.
      return "mounted".equals(state);
   }

   /**
    * Puts a ProgressBar in as the refresh entry's action view. If the menu does not exist yet, it
    * records the request for onCreateOptionsMenu instead.
    */
   private void showRefreshProgress() {
      boolean startProgressWhenReady;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }

      this.startProgressWhenReady = startProgressWhenReady;
   }

   private void hideRefreshProgress() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Redraws the controls from the service. While the service plays this playlist it enables the
    * bar and takes its maximum and position from the service. It shows both times (0:00 for -1),
    * starts the one-second updater if playing, and installs a seek listener. Otherwise it resets
    * the bar, times, buttons and title to no_track, stops the blink and redraws the rows. The seek
    * bar is looked up on every call because onStop nulls it.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            String timeText;
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when none is shown yet or it reads no_track, so an
               // error message or stream text already shown stays.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int currentSeekPosition = this.audioService.getCurrentPosition();
               if(currentSeekPosition != -1) {
                  this.seekBar.setProgress(currentSeekPosition);
                  timeText = TimeFormatter.format(currentSeekPosition);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
               int totalDuration = this.audioService.getDuration();
               if(totalDuration != -1) {
                  timeText = TimeFormatter.format(totalDuration);
               } else {
                  timeText = "0:00";
               }

               this.setTotalTimeText(timeText);
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Each refresh installs a new listener in place of the old one. A user drag seeks only
            // while the service is still on this playlist, but the time label follows the thumb
            // either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio629675.this.audioService != null) {
                     if(Audio629675.this.isCurrentPlaylistPlaying()) {
                        Audio629675.this.audioService.seekTo(progress);
                     }

                     Audio629675.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.showStatusText();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Passes the current playlist through the manager's static slot and asks it to save to the JSON
    * file. The PLAYLIST_SAVED reply triggers no action in PlaylistManagerReceiver.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.action.SAVE", (Uri)null, this, Audio629675_PlaylistManager.class);
      intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629675_playlist.json");
      Audio629675_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Stops the blink and forces the label visible, since the blink may stop on a tick that left it
    * hidden.
    */
   private void showStatusText() {
      if(this.blinker != null && this.timeCurrentView != null) {
         this.blinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }

   }

   @Override
   public final void onTrackClick(int trackIndex) {
      // Negative indexes are ignored.
      if(trackIndex >= 0) {
         this.playTrackAt(trackIndex);
         getEventPrefix();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Group ids encode the action and item ids carry the track index, which onContextItemSelected
    * reads back. The groups are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share, plus 12,
    * 13 and 19 for download, cancel and cache delete on cacheable items. A missing item still gets
    * the sound and share entries under a generic header.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
      if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
         AudioItem audioItem = this.playlist.getItem(trackIndex);
         if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.showRingtoneItem && this.isPhone()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.showNotificationItem) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.showAlarmItem) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.showShareItem) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }

         if(audioItem != null && audioItem.isCacheable()) {
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio629675_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 returns from the write-settings screen. If writing is now allowed and a request is
    * pending, it goes on to the storage step; if not, the pending pair is cleared. There is no
    * break, so request 50 also reaches the superclass.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
      case 50:
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
               this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
         }
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and starts it at the playlist's current index, or 0
    * without a playlist. Previous and next go to the service only when it plays this playlist;
    * otherwise they move the local current index and redraw the rows. Shuffle toggles, and repeat
    * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventPrefix();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // isCurrentPlaylistPlaying is true only with a non-null audioService, so the service
            // calls below have one.
            if(this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            RepeatMode repeatMode = this.getEffectiveRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * An item id of -1 carries no track and goes to the superclass. Group 6 stores the item and
    * shows dialog 3, whose onPrepareDialog starts the info fetch.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               this.pendingTrackInfoItem = audioItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      AudioItem audioItem;
      Intent intent;
      switch(groupId) {
      // Sound entries go straight to the storage check when settings may be written, and ask for
      // the write-settings grant first otherwise. The type code stays 1, 2 or 3 throughout.
      case 1:
         if(this.showRingtoneItem) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(1, itemId);
            } else {
               this.setWriteSettingsPermission(1, itemId);
            }
         }
         break;
      case 2:
         if(this.showNotificationItem) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(2, itemId);
            } else {
               this.setWriteSettingsPermission(2, itemId);
            }
         }
         break;
      case 3:
         if(this.showAlarmItem) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(3, itemId);
            } else {
               this.setWriteSettingsPermission(3, itemId);
            }
         }
         break;
      case 4:
         if(this.showShareItem) {
            intent = null;
            if(this.playlist != null) {
               audioItem = this.playlist.getItem(itemId);
               if(audioItem != null) {
                  String message = this.describeItem(audioItem);
                  // With an empty description, the shared text falls back to listening_to with the
                  // app name.
                  String shareText = message.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : message;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
               this.startActivity(intent);
            }
         }
         break;
      // Download then play. A play intent for AudioService carrying track, player type, playlist
      // id, manager prefix and title is wrapped in a PendingIntent, along with a PendingIntent
      // that reloads the playlist. It goes to the cache download with autoplay on, either directly
      // when the cache service is bound or through a DOWNLOAD intent. Live streams and uncacheable
      // items are skipped.
      case 11:
         if(this.playlist != null) {
            audioItem = this.playlist.getItem(itemId);
            if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
               int requestCode = RequestCodes.next();
               Playlist currentPlaylist = this.playlist;
               String title = audioItem.title;
               Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", (Uri)null, this, AudioService.class);
               playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX", Audio629675_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
               }

               Intent loadIntent = Audio629675_PlaylistManager.createLoadIntent(this, "Audio629675_playlist.json");
               playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
               PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(autoplayIntent != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                  } else {
                     Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", autoplayIntent);
                     this.startService(downloadIntent);
                  }

                  getEventPrefix();
                  this.getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // Plain download without autoplay: the bound cache service is called directly, otherwise a
      // DOWNLOAD intent starts it.
      case 12:
         if(this.playlist != null) {
            audioItem = this.playlist.getItem(itemId);
            if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
               if(this.audioCacheService == null) {
                  intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                  this.startService(intent);
               } else {
                  this.audioCacheService.startDownload(audioItem.url);
               }
            }
         }
         break;
      case 13:
         // Cancelling works only while the cache service is bound.
         if(this.playlist != null && this.audioCacheService != null) {
            audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               this.audioCacheService.cancelDownload(audioItem.url);
            }
         }
         break;
      case 14:
      case 15:
         this.playTrackAt(itemId);
         getEventPrefix();
         this.getActivityTitleForAnalytics();
         break;
      case 16:
         // Pause and stop apply only when the item is the current track of the playlist the
         // service is playing.
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }
         break;
      // Rewinds a track. For the current track of the playing playlist the service seeks to 0 and
      // any cached progress is zeroed. For other tracks only the cached progress is zeroed, which
      // needs the bound cache service. Rows redraw only when something was reset.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean positionReset = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);
               this.audioService.seekTo(0);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
               }

               positionReset = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
               positionReset = true;
            }

            if(positionReset) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes from the cache, directly when bound or through a DELETE intent otherwise.
      case 19:
         if(this.playlist != null) {
            audioItem = this.playlist.getItem(itemId);
            if(audioItem != null) {
               if(this.audioCacheService == null) {
                  intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                  this.startService(intent);
               } else {
                  this.audioCacheService.deleteFromCache(audioItem.url);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Wires the controls and the list, restores dialog and menu state, and reads the autoplay
    * request from the intent. Expandable playlists are loaded from the saved JSON through the
    * manager, and other playlists are built in place from the resource arrays. If the manager is
    * already loading or expanding, it waits for that broadcast and shows the spinner while
    * expanding.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio629675_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root's own id unchanged.
         controlsStub.setInflatedId(View.NO_ID);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.next);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean autoPlayRequested = false;
      boolean shouldRestoreTrackInfo;
      if(savedInstanceState != null) {
         shouldRestoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = shouldRestoreTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            // A fetch in progress also counts as restoring track info, which later forces a
            // playlist load with max age 0.
            shouldRestoreTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         shouldRestoreTrackInfo = false;
      }

      boolean fromNotification = false;
      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Autoplay is requested only on a fresh launch that did not come from the notification.
      if(savedInstanceState == null && !fromNotification) {
         autoPlayRequested = true;
      }

      this.autoPlayPending = autoPlayRequested;
      if(!Audio629675_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629675_track_types, R.array.Audio629675_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // 86,400,000 ms is 24 hours; a restore of track info lowers it to 0.
            long maxAgeMillis = 86400000L;
            if(this.showingTrackInfo || shouldRestoreTrackInfo) {
               maxAgeMillis = 0L;
            }

            this.loadPlaylist(maxAgeMillis);
         } else {
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.path = "Audio629675/playlist_7";
            expander = expander.withResources(this, R.array.Audio629675_track_files, R.array.Audio629675_track_titles, R.array.Audio629675_track_descriptions, R.array.Audio629675_track_types);
            expander.loadMode = LoadMode.AUTOMATIC;
            expander.shuffleMode = this.getEffectiveShuffleMode();
            expander.repeatMode = this.getEffectiveRepeatMode();
            expander.ownerClassName = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         // On recreation the restored flags are kept; only a fresh start works them out again.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio629675_track_types, R.array.Audio629675_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Audio629675_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the track info sheet built around an inflated view that onPrepareDialog fills,
    * and closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
    * dialog. Cancelling it aborts the running info task and removes the dialog, so it is built
    * fresh next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Object dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio629675.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio629675.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         dialog = new ProgressDialog(this);
         ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
         ((ProgressDialog)dialog).setIndeterminate(true);
         ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio629675.this.infoTask != null) {
                  Audio629675.this.infoTask.cancel(true);
                  Audio629675.this.infoTask = null;
                  Audio629675.this.pendingTrackInfoItem = null;
                  Audio629675.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return (Dialog)dialog;
   }

   /**
    * With showShareAction set, the share entry always shows in the action bar with its icon;
    * otherwise it is removed. The refresh entry stays only when needRefreshAction is set, and a
    * spinner asked for earlier appears now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem menuItem;
      if(this.showShareAction) {
         menuItem = menu.findItem(R.id.share);
         if(menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * goto_current_track only shows a toast. Repeat entries need a playlist, otherwise they fall
    * through to the superclass. Share uses the service's now-playing text plus the URL of a remote
    * current item, else describes the playlist's current item, else falls back to the app name.
    * Shuffle entries apply the mode yet return false, so the superclass also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylist();
         getEventPrefix();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share:
         String message = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               message = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(message.length() > 0) {
                  message = message + " ";
               }

               message = message + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            message = this.describeItem(this.playlist.getCurrentItem());
         }

         String shareText = message.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : message;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * For dialog 2 it fills the title, using track_has_no_title when the title is empty. Artist,
    * album, year, stream block and description each show their heading, divider and text only when
    * non-empty, and all three views are hidden otherwise. For dialog 3 it starts the info fetch
    * for pendingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoArtist);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoAlbum);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoYear);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoShoutcast);
                  valueText.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(valueText != null) {
                  valueText.setText(this.trackInfoDescription);
                  valueText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posted so the scroll happens after the description has been laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio629675.this.scrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(valueText != null) {
                  valueText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Live streams use StreamInfoTask2, unless the URL equals lastBadHtml, in which case the
         // info shows without metadata. Assets open a file descriptor for AssetInfoTask, and other
         // items use StreamInfoTask on the URL. With no pending item, an error runnable is posted.
         if(this.pendingTrackInfoItem != null) {
            final AudioItem infoItem = this.pendingTrackInfoItem;
            if(infoItem.type.isLiveStream()) {
               if(this.isNewBadHtml(infoItem.url)) {
                  this.pendingTrackInfoItem = infoItem;
                  Audio629675TrackDownloadListener streamInfoCallback = new Audio629675TrackDownloadListener(this, infoItem);
                  StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(streamInfoCallback);
                  this.infoTask = shoutcastInfoTask;
                  shoutcastInfoTask.execute(new String[]{infoItem.url});
               } else {
                  this.showTrackInfo(infoItem, ShoutcastMetadata.empty());
               }
            } else {
               this.pendingTrackInfoItem = infoItem;
               Audio629675TrackInfoLoadedCallback infoCallback = new Audio629675TrackInfoLoadedCallback(this, infoItem);
               if(infoItem.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                  this.infoTask = assetInfoTask;

                  try {
                     String fileName = infoItem.url;
                     // The asset path joins the playlist folder and the URL; for example folder
                     // music and url a.mp3 open music/a.mp3, and a null or empty folder uses the
                     // bare name.
                     String path = this.playlist != null ? this.playlist.folder : null;
                     if(path != null && !"".equals(path)) {
                        path = path + "/" + fileName;
                     } else {
                        path = fileName;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(path);
                     assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException ioException) {
                     // If the asset cannot be opened, the fetch is cleared. On the main thread the
                     // progress dialog is removed, a toast is shown and the URL is stored in
                     // lastBadHtml.
                     ioException.printStackTrace();
                     this.infoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio629675.this.removeDialog(3);
                              Toast.makeText(Audio629675.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                              Audio629675.this.lastBadHtml = infoItem.url;
                           }
                        });
                     }
                  }
               } else {
                  StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                  this.infoTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{infoItem.url});
               }
            }
         } else if(this.handler != null) {
            this.handler.post(new Audio629675TrackInfoErrorRunnable(this));

         }
      }

   }

   /**
    * Checks the radio entries that match the effective shuffle and repeat modes each time the menu
    * opens. repeat_mode_off is checked for OFF and for any mode without its own case.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu modeMenu = shuffleItem.getSubMenu();
         if(modeMenu != null) {
            ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
            int resId;
            if(shuffleMode == ShuffleMode.SEQUENTIAL) {
               resId = R.id.shuffle_mode_off;
            } else {
               resId = R.id.shuffle_mode_on;
            }

            MenuItem checkMenuItem = modeMenu.findItem(resId);
            if(checkMenuItem != null) {
               checkMenuItem.setChecked(true);
            }
         }
      }

      shuffleItem = menu.findItem(R.id.repeat_mode);
      if(shuffleItem != null) {
         SubMenu modeMenu = shuffleItem.getSubMenu();
         if(modeMenu != null) {
            RepeatMode repeatMode = this.getEffectiveRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               resId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               resId = R.id.repeat_mode_all;
            }

            MenuItem checkMenuItem = modeMenu.findItem(resId);
            if(checkMenuItem != null) {
               checkMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 come from setSoundWithPermission, and a grant runs setAsSound with the stored
    * track while a denial shows nothing. The pending pair is cleared for every code, including
    * codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingRequestArg = -1;
   }

   /**
    * For expandable playlists it acts on the manager's last status. EXPANDED starts a new
    * expansion and SAVED a reload with a 24-hour max age; other statuses leave the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio629675_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // onPause sets this back to false.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.scrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.scrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service unless it is bound or a bind is pending, registers each local
    * receiver that is not already registered, and binds the cache service. Then it refreshes the
    * controls. onStop undoes each of these steps.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.streamType = PodcastPreferences.getPlayerType(this);
      // Binds once per start. BIND_AUTO_CREATE creates the service if needed. serviceBound and
      // bindRequested together prevent a duplicate bind.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio629675.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      if(!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.cacheReceiver == null) {
         filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
         filter.addCategory("android.intent.category.DEFAULT");
         this.cacheReceiver = new Audio629675.AudioCacheServiceReceiver();
         this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
      }

      // This runs before the bind completes, and onServiceConnected calls it again once
      // audioService is set.
      this.refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. It then
    * cancels the preload task, unbinds both services, unregisters every receiver and drops the
    * cached views so the next start finds them again. hideRefreshProgress also clears
    * startProgressWhenReady.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio629675_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.preloadTask != null) {
         this.preloadTask.cancel(true);
         this.preloadTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      if(this.cacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshProgress();
   }

   /**
    * A toolbar swatch of -1 leaves the controls background unchanged, and a title swatch of -1
    * makes applyThemeColors use the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleSwatchColor) {
      if(toolbarSwatchColor != -1) {
         this.toolbarColor = toolbarSwatchColor;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(titleSwatchColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Receives the RINGTONE_SET and ERROR broadcasts while the activity is started; neither branch
    * changes anything on screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
         }

      }
   }

   /**
    * LOADED and EXPANDED both take the manager's current playlist, apply the effective modes, sync
    * it into the service and redraw the list and indicators. They also hand it to the service if
    * the service had no playlist or the same one. LOADED also saves it again, refreshes the
    * controls and resumes the pause blink, while EXPANDED removes the spinner. NOT_LOADED starts
    * an expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         RepeatMode savedRepeatMode;
         ShuffleMode savedShuffleMode;
         String playlistStatusString;
         if("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // wasPlaying is worked out before the local playlist is replaced, so it compares
            // against the old one.
            boolean wasPlaying = Audio629675.this.audioService != null && (Audio629675.this.audioService.getPlaylist() == null || Audio629675.this.audioService.getPlaylist().isSamePlaylist(Audio629675.this.playlist));
            savedRepeatMode = Audio629675.this.getEffectiveRepeatMode();
            savedShuffleMode = Audio629675.this.getEffectiveShuffleMode();
            Playlist savedPlaylist = Audio629675_PlaylistManager.getCurrentPlaylist();
            if(savedPlaylist != null) {
               Audio629675.this.playlist = savedPlaylist;
               Audio629675.this.playlist.repeatMode = savedRepeatMode;
               Audio629675.this.playlist.shuffleMode = savedShuffleMode;
               Audio629675.this.syncServicePlaylist(Audio629675.this.playlist);
               Audio629675.this.refreshList();
               Audio629675.this.updateShuffleIndicator(Audio629675.this.getEffectiveShuffleMode());
               Audio629675.this.updateRepeatIndicator(Audio629675.this.getEffectiveRepeatMode());
               Audio629675.this.savePlaylist();
               if(wasPlaying) {
                  Audio629675.this.audioService.setPlaylist(Audio629675.this.playlist);
                  Audio629675.this.audioService.startIndex = 0;
               }

               Audio629675.this.refreshPlaybackUi();
               if(Audio629675.this.audioService != null && Audio629675.this.isCurrentPlaylistPlaying() && Audio629675.this.audioService.getState() == PlaybackState.Paused && Audio629675.this.blinker != null) {
                  Audio629675.this.blinker.start();
               }
            }

         } else if("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio629675.this.expandPlaylist();
         } else if("com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlaying = Audio629675.this.audioService != null && (Audio629675.this.audioService.getPlaylist() == null || Audio629675.this.audioService.getPlaylist().isSamePlaylist(Audio629675.this.playlist));
            savedRepeatMode = Audio629675.this.getEffectiveRepeatMode();
            savedShuffleMode = Audio629675.this.getEffectiveShuffleMode();
            Playlist savedPlaylist = Audio629675_PlaylistManager.getCurrentPlaylist();
            if(savedPlaylist != null) {
               Audio629675.this.playlist = savedPlaylist;
               Audio629675.this.playlist.repeatMode = savedRepeatMode;
               Audio629675.this.playlist.shuffleMode = savedShuffleMode;
               Audio629675.this.syncServicePlaylist(Audio629675.this.playlist);
               Audio629675.this.refreshList();
               Audio629675.this.updateShuffleIndicator(Audio629675.this.getEffectiveShuffleMode());
               Audio629675.this.updateRepeatIndicator(Audio629675.this.getEffectiveRepeatMode());
               if(wasPlaying) {
                  Audio629675.this.audioService.setPlaylist(Audio629675.this.playlist);
                  Audio629675.this.audioService.startIndex = 0;
               }
            }

            Audio629675.this.hideRefreshProgress();
         } else if(!"com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.rentafen.fayrouz.fai_rouz.Audio629675.PlaylistManager.broadcast.ERROR".equals(action)) {
            playlistStatusString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
            if(playlistStatusString != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
               switch(playlistStatus) {
               case ERROR_EXPANDING:
                  Audio629675.this.hideRefreshProgress();
               }
            }
         }

      }
   }

   /**
    * Any cache status change, finished download or deletion redraws all rows.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         RecyclerView.Adapter adapter = Audio629675.this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }

   /**
    * Every broadcast is ignored while the service plays another playlist. STATE_CHANGED sets
    * buttons, time and title for the new state and redraws the rows; POSITION_CHANGED moves the
    * bar. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio629675.this.isCurrentPlaylistPlaying()) {
            RecyclerView.Adapter adapter;
            if("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
               String typeValue = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
               intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
               switch(PlaybackState.valueOf(typeValue)) {
               // Preparing already shows the pause button and a zeroed time before any audio
               // plays.
               case Preparing:
                  if(Audio629675.this.audioService != null) {
                     Audio629675.this.setTrackTitle(Audio629675.this.audioService.getNowPlayingText());
                  }

                  Audio629675.this.updatePlayPauseButtons(true);
                  Audio629675.this.showStatusText();
                  if(Audio629675.this.seekBar != null) {
                     Audio629675.this.seekBar.setProgress(0);
                  }

                  Audio629675.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  if(Audio629675.this.seekBar == null) {
                     Audio629675.this.seekBar = (SeekBar)Audio629675.this.findViewById(R.id.seekbar);
                  }

                  if(Audio629675.this.seekBar != null) {
                     Audio629675.this.seekBar.setProgress(0);
                  }

                  Audio629675.this.setCurrentTimeText("0:00");
                  Audio629675.this.updatePlayPauseButtons(false);
                  Audio629675.this.showStatusText();
                  // A stopped player blanks the title unless it already reads no_track.
                  if(Audio629675.this.statusText != null && !Audio629675.this.statusText.equals(Audio629675.this.getString(R.string.no_track))) {
                     Audio629675.this.setTrackTitle("");
                  }
                  break;
               case Paused:
                  Audio629675.this.updatePlayPauseButtons(false);
                  // Paused starts the elapsed-time blink; Playing stops it through showStatusText
                  // after refreshPlaybackUi restarts the progress updater.
                  if(Audio629675.this.blinker != null) {
                     Audio629675.this.blinker.start();
                  }
                  break;
               case Playing:
                  Audio629675.this.refreshPlaybackUi();
                  Audio629675.this.updatePlayPauseButtons(true);
                  Audio629675.this.showStatusText();
               }

               adapter = Audio629675.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio629675.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
                  Audio629675.this.seekBar.setProgress(seekPosition);
                  Audio629675.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            } else if("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
               // Empty or missing text becomes no_track. Non-empty text is blanked while the
               // player is stopped with a real title showing, which matches the Stopped branch.
               if(text != null && text.length() != 0) {
                  if(Audio629675.this.audioService != null && Audio629675.this.audioService.getState() == PlaybackState.Stopped && Audio629675.this.statusText != null && !Audio629675.this.statusText.equals(Audio629675.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Audio629675.this.getString(R.string.no_track);
               }

               Audio629675.this.setTrackTitle(text);
            } else if(!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action) && "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio629675.this.setTrackTitle(errorMessage);
               }
            }

         }
      }
   }

   // Reconciles the cache state of every track with the files on disk and the current playback state.
   final class PlaylistPreloadTask extends AsyncTask {
      /**
       * doInBackground dereferences this without a check, so it must be assigned before execute.
       */
      Audio629675 audio;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean needsRefresh = false;
         if(this.audio.playlist != null && this.audio.audioCacheService != null) {
            // cacheMobile gates the file-existence checks, and queueSingles gates starting queued
            // downloads.
            boolean cacheMobile = NetworkUtils.isStorageAvailable();
            boolean queueSingles = NetworkUtils.isDownloadAllowed();
            int i;
            if(this.audio.audioService != null) {
               boolean playlistIsPlaying = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
               AudioItem currentItem;
               // The current item is taken from the service only when it plays this playlist;
               // otherwise rows are compared against AudioItem.empty().
               if(playlistIsPlaying) {
                  currentItem = this.audio.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int count = this.audio.playlist.size();

               for(i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem audioItem = this.audio.playlist.getItem(i);
                  if(audioItem != null) {
                     String sourceUri = audioItem.url;
                     boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                     if(this.audio.audioCacheService.contains(sourceUri)) {
                        CacheItem cacheItem = this.audio.audioCacheService.getItem(sourceUri);
                        boolean isValid;
                        // An entry flagged downloaded loses the flag when its file is missing, or
                        // was not checked because cacheMobile is false. An entry in DOWNLOADED
                        // state without the flag gets the flag if its file exists, and is reset to
                        // NONE otherwise.
                        if(cacheItem.downloaded) {
                           isValid = false;
                           if(cacheMobile && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              isValid = (new File(this.audio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           }

                           if(!isValid) {
                              this.audio.audioCacheService.setDownloaded(sourceUri, false);
                              needsRefresh = true;
                           }
                        } else if(cacheItem.state == CacheState.DOWNLOADED) {
                           isValid = false;
                           if(cacheMobile && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              isValid = (new File(this.audio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           }

                           if(isValid) {
                              this.audio.audioCacheService.setDownloaded(sourceUri, true);
                           } else {
                              this.audio.audioCacheService.setState(sourceUri, CacheState.NONE);
                           }

                           needsRefresh = true;
                        }

                        CacheState cacheState = cacheItem.state;
                        // Queued entries start downloading when queueSingles allows. A PLAYING or
                        // STREAMING entry that is not the current track of the playing playlist
                        // becomes STOPPED.
                        if(queueSingles && cacheState == CacheState.QUEUED) {
                           if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                              this.audio.audioCacheService.startDownload(audioItem.url);
                           }
                        } else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentItem)) {
                           this.audio.audioCacheService.setState(sourceUri, CacheState.STOPPED);
                           needsRefresh = true;
                        }
                     }

                     // The current track's entry follows the service even when the cache had no
                     // entry for it: STREAMING or PLAYING while playing, PAUSED while paused. In
                     // any other state the loop moves on without marking it.
                     if(playlistIsPlaying && isCurrentItem) {
                        CacheState cacheState;
                        if(this.audio.audioService.isPlaying()) {
                           if(this.audio.audioService.isStreaming()) {
                              cacheState = CacheState.STREAMING;
                           } else {
                              cacheState = CacheState.PLAYING;
                           }
                        } else {
                           if(!this.audio.audioService.isPaused()) {
                              continue;
                           }

                           cacheState = CacheState.PAUSED;
                        }

                        this.audio.audioCacheService.setState(sourceUri, cacheState);
                        needsRefresh = true;
                     }
                  }
               }
            } else {
               // Without a playback service only the downloaded-file checks run.
               int count = this.audio.playlist.size();

               for(i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem audioItem = this.audio.playlist.getItem(i);
                  if(audioItem != null) {
                     String sourceUri = audioItem.url;
                     boolean isValid;
                     if(this.audio.audioCacheService.contains(sourceUri)) {
                        CacheItem cacheItem = this.audio.audioCacheService.getItem(sourceUri);
                        if(cacheItem.downloaded) {
                           isValid = false;
                           if(cacheMobile && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              isValid = (new File(this.audio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           }

                           if(!isValid) {
                              this.audio.audioCacheService.setDownloaded(sourceUri, false);
                              needsRefresh = true;
                           }
                        } else if(cacheItem.state == CacheState.DOWNLOADED) {
                           isValid = false;
                           if(cacheMobile && this.audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              isValid = (new File(this.audio.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                           }

                           if(isValid) {
                              this.audio.audioCacheService.setDownloaded(sourceUri, true);
                           } else {
                              this.audio.audioCacheService.setState(sourceUri, CacheState.NONE);
                           }

                           needsRefresh = true;
                        }
                     }
                  }
               }
            }
         } else if(this.audio.playlist != null) {
            AudioCacheService service = this.audio.audioCacheService;
         }

         // True means at least one entry changed, so the rows need redrawing.
         return Boolean.valueOf(needsRefresh);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean needsRefresh = (Boolean)result;
         if(!this.isCancelled() && needsRefresh && this.audio.recyclerView != null) {
            RecyclerView.Adapter adapter;
            if((adapter = this.audio.recyclerView.getAdapter()) != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
