/*
 * Runs playlist work on an IntentService worker thread, dispatching each started intent by action:
 * LOAD loads a playlist file, EXPAND expands the current playlist from string-array resources, and
 * SAVE saves it. CANCEL is caught earlier, in onStartCommand on the main thread. Every step
 * records a PlaylistStatus through setStatus, which keeps it in a volatile field and in shared
 * preferences, so static helpers such as isLoading can read it without an instance. Outcomes go
 * out as local broadcasts carrying the status, the filename or the playlist id. The loaded or
 * expanded playlist is held in a static field, and EXPAND and SAVE act on whatever a load, an
 * expansion or setCurrentPlaylist last stored there.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlist files in the background, reporting the outcome through local
 * broadcasts and keeping the last status in the shared preferences.
 */
public class Audio629697_PlaylistManager extends IntentService {
   /**
    * Last status set by this instance. It is volatile because onDestroy reads it on the main
    * thread while onHandleIntent writes it on the worker thread. broadcastError and the not-loaded
    * broadcast send its name, so it must be set before they are called.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so it outlives a single service instance and is shared by every intent handled in the
    * process. It is written after a successful load or expansion and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;

   /**
    * Loader of the latest load or save, replaced each time. It is kept so that cancellation in
    * onStartCommand or onDestroy can reach it from the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Set by a CANCEL intent and checked by the load and expand branches of onHandleIntent.
    */
   private volatile boolean cancelled;
   /**
    * Expander of the latest expansion, kept so that onStartCommand and onDestroy can cancel it.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Created in onCreate, and every broadcast goes through it, so none can be sent before onCreate
    * has run.
    */
   private android.support.v4.content.LocalBroadcastManager broadcaster;

   public Audio629697_PlaylistManager() {
      super("Audio629697_PlaylistManager");
   }

   /**
    * Builds a LOAD intent with a maximum age of 0, which turns off the age check in loadPlaylist,
    * so any readable file counts as FRESH rather than STALE.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio629697_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the file loads without being cancelled or failing and passes
    * the age check; otherwise it returns null and leaves the reason in status. Example: now 10000
    * and file timestamp 4000 give an age of 6000; with maxAge 5000 the status becomes STALE, and
    * with maxAge 0 or 6000 it becomes FRESH. A cancelled loader sets no status here, leaving
    * LOADING for onHandleIntent to replace.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long lastModified = loader.timestamp;
               long age = now - lastModified;
               // files older than the maximum age, or dated in the future, are reported as stale
               if (maxAgeMilliseconds <= 0 || (age > -1 && age <= maxAgeMilliseconds)) {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is notified before onHandleIntent stores the playlist as current
                  // and broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (!loader.isCancelled()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            // not found
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            // error loading
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Writes the playlist through a new loader that wraps it. SAVED and its broadcast follow only
    * when save returns without an IOException. Invalid input is rejected before the status changes
    * to SAVING, and errors are broadcast with the filename, which may be null.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      PlaylistStatus thisStatus;
      if (playlist == null || filename == null || "".equals(filename)) {
         // can't save!
         thisStatus = PlaylistStatus.ERROR_SAVING;
         setStatus(thisStatus);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);

      // Replacing loader means a CANCEL that arrives during the save targets this save loader,
      // whereas onDestroy leaves it alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         }
         catch (IOException e) {
            // error saving
            e.printStackTrace();
            thisStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(thisStatus);
            broadcastError(filename, null);
         }
       }
   }

   /**
    * Keeps the in-memory and persisted copies in step; every status change in this class goes
    * through here.
    */
   private void setStatus(PlaylistStatus status) {
      this.status =  status;
      saveStatus(STATUS, status);
   }

   /**
    * Reads the status field, so callers must set the failing status first. The filename and
    * playlist id extras are added only when non-null, so receivers must handle their absence.
    */
   private void broadcastError(String filename, String playlistId) {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

  private void broadcastPlaylistSaved(String filename) {
     final Intent intent = new Intent();
     intent.setAction(BROADCAST_PLAYLIST_SAVED);
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra(EXTRA_FILENAME, filename);
     broadcaster.sendBroadcast(intent);
  }

  /**
   * commit finishes the write before returning, so the status is stored before the caller goes on
   * to broadcast.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    String value = status.name();
    SharedPreferences preferences = getSharedPreferences(STATUS_GROUP, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value);
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
       return currentPlaylist;
    }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

    /**
     * Ends with a dot, so the action and broadcast names below can append directly to it.
     */
    public static String getActionPrefix() {
      return "com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work from any
     * context without the service running. isLoading and isSaving each also count EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      final PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
   * name, as saveStatus writes, because valueOf throws IllegalArgumentException for any other
   * string.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_GROUP, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS)) {
      String value = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(value);
    }
    return result;
  }

  @Override
   public void onCreate() {
      super.onCreate();
      // LocalBroadcastManager keeps these broadcasts inside the app's own process.
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is not cancelled on destroy, so the file write can finish. A load is
      // stopped by setting the loader state directly, while the expander below is cancelled
      // whatever the status.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max age defaults to 86400000 ms, which is 24 hours; createLoadIntent
            // always supplies 0 instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               // can't load!
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Cancellation is tested before the null check because a cancelled load also
               // returns null, and it must be reported as CANCELLED_LOADING rather than as not
               // loaded.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist == null) {
                  final Intent playlistNotLoadedintent = new Intent();
                  playlistNotLoadedintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  playlistNotLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here the status is NOT_FOUND, STALE or ERROR_LOADING, also if the loader
                  // stopped without being cancelled.
                  playlistNotLoadedintent.putExtra(EXTRA_STATUS, status.name());
                  playlistNotLoadedintent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(playlistNotLoadedintent);
               }
               else if (playlist != null) {
                  final Intent playlistLoadedIntent = new Intent();
                  playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored as current before broadcasting, so receivers that call
                  // getCurrentPlaylist already see the new playlist.
                  currentPlaylist = playlist;
                  playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(playlistLoadedIntent);
               }
            }
         }

         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only from a playlist left by an earlier load, an expansion or
            // setCurrentPlaylist.
            final Playlist csvPlaylist = currentPlaylist;
            if (csvPlaylist == null) {
               // nothing loaded to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            Playlist playlist = null;
            final String csvPlaylistId = csvPlaylist.id;
            // All four resource ids come from the sender; an absent extra gives 0.
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int desciptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag set and a filename other than the empty
            // string. savePlaylist itself rejects a null name with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, csvPlaylist.id);
               return;
            }
            else if (csvPlaylist != null) {
               final Resources resources = getResources();
               if (resources != null) {
                  // The expander takes the id and name of the loaded playlist, and the header
                  // fields below are copied from it so that the expanded playlist keeps them.
                  expander = new Playlist.PlaylistExpander(csvPlaylist.id, csvPlaylist.name);
                  if (expander != null) {
                     // expand the playlist
                     String[] files = resources.getStringArray(filesResourceId);
                     String[] titles = resources.getStringArray(titlesResourceId);
                     String[] descriptions = resources.getStringArray(desciptionsResourceId);
                     String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                     expander.description = csvPlaylist.description;
                     expander.title = csvPlaylist.title;
                     expander.author = csvPlaylist.author;
                     expander.image = csvPlaylist.image;
                     Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     playlist = expandedPlaylist;
                  }
               }
            }

            // Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING even if
            // build returned a playlist.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, csvPlaylistId);
            }
            else if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // This receives the expanded playlist, which becomes current just below.
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null) {
                  final Intent playlistExpandedIntent = new Intent();
                  playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(playlistExpandedIntent);
               }
               // Saving runs after the expanded broadcast, so the stored status ends as SAVED or
               // ERROR_SAVING rather than EXPANDED.
               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, csvPlaylistId);
            }
         }

         else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist, unless savePlaylist rejects the
            // input.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is current, which may be null, in which case savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }

         else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel it
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   private static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.";

   /**
    * Not a compile-time constant, so the action and broadcast names below are built during class
    * initialization in declaration order. This line must stay above them, or they would all start
    * with null.
    */
   public static final String ACTION_PREFIX = getActionPrefix();
   protected static final String STATUS_GROUP = "com.rentafen.fayrouz.fai_rouz.Audio629697.PlaylistManager";
   protected static final String STATUS = "STATUS";
   protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
