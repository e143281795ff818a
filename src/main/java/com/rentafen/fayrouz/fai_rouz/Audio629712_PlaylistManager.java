/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every status change is kept in a
 * field and also committed to SharedPreferences, so the static readStatus() helpers can query
 * progress from other components, even when no service instance is running. The playlist last
 * loaded or expanded is held in a static field; expanding and saving act on it, so one of them or
 * setCurrentPlaylist() must come first. Cancel intents are handled on the main thread in
 * onStartCommand(), which sets volatile flags that the worker checks after each step.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists asynchronously.  Playlists are managed via
 * <code>startService</code>.
 * </p><p>
 * Calls are made to <code>startService</code> using <code>Intent</code>s
 * with action <code>ACTION_LOAD</code> (which instructs
 * the service to load the playlist referred to in
 * <code>EXTRA_filename</code>), action <code>ACTION_EXPAND</code>
 * (which expands the current playlist), action
 * <code>ACTION_SAVE</code> (which instructs
 * the service to write out the current playlist at location
 * <code>EXTRA_filename</code>) or action <code>ACTION_CANCEL</code>.
 *
 * Extras give the string array resource IDs used when expanding
 * (<code>EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID</code>).
 *
 * Status messages are broadcast locally using the following:
 *
 * <code>BROADCAST_PLAYLIST_LOADED</code> (with extra filename and playlist ID),
 * <code>BROADCAST_PLAYLIST_SAVED</code> (with extra filename),
 * <code>BROADCAST_PLAYLIST_EXPANDED</code> (with extra playlist ID),
 * <code>BROADCAST_PLAYLIST_NOT_LOADED</code> (with extra status and filename) and
 * <code>BROADCAST_ERROR</code> (with extra status).
 */
public class  Audio629712_PlaylistManager extends IntentService {
    /**
     * Extra keys use this prefix, which differs from getActionPrefix(), so senders must use these
     * constants rather than building keys from the action prefix.
     */
    private final static String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.";
    /**
     * Calling getActionPrefix() during static initialisation works because it returns a literal
     * and depends on no other static field.
     */
    private final static String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    // Intent Actions
    private final static String ACTION_LOAD                    = getActionPrefix() + "action.LOAD";
    private final static String ACTION_SAVE                    = getActionPrefix() + "action.SAVE";
    private final static String ACTION_EXPAND                  = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_CANCEL                  = getActionPrefix() + "action.CANCEL";
    // Broadcast intents
    private final static String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR                = BROADCAST_PREFIX + "ERROR";
    // Extras
    private final static String EXTRA_filename                 = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long; if absent, DEFAULT_MAX_AGE_MILLISECS applies, and a value of 0 or less skips
     * the staleness test in loadPlaylist().
     */
    private final static String EXTRA_MAX_AGE_MILLISECS        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only read when the filename extra is not the empty string; a missing filename (null) still
     * lets the flag be read.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in an int before widening.
     * createLoadIntent() always sets 0, so only load intents built elsewhere fall back to this.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS       = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives any one service instance and getCurrentPlaylist() can read it from
     * outside; it is written on a successful load or expand and by setCurrentPlaylist().
     */
    private static Playlist
        currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand() and onDestroy() read
     * and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader
        loader;
    private volatile Playlist.PlaylistExpander
        expander;
    /**
     * Set only by a cancel intent; checked after a load finishes and before an expansion begins.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager
        broadcastManager;
    /**
     * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus
        status = PlaylistStatus.UNKNOWN;

    public Audio629712_PlaylistManager() {
        super("Audio629712_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the caller passes it to startService() to run
     * the load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 disables the staleness check.
        Intent result = new Intent(ACTION_LOAD, null, context,
                                   Audio629712_PlaylistManager.class);
        result.putExtra(EXTRA_filename, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the data is fresh;
     * otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or with status left
     * unchanged after a cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in the field, not a local, so a cancel intent or onDestroy() can mark it CANCELLED
        // while load() runs.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // The time is taken before load(), so the age is measured from the start of the
                // load. For example, with a maximum age of 86,400,000 and a timestamp two days
                // old, the age is 172,800,000 and the playlist is STALE. A timestamp in the future
                // gives a negative age, which is also STALE.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // If load() was cancelled, the status stays LOADING; if it failed, the status
                // becomes ERROR_LOADING. Either way null is returned, and the caller then reports
                // either CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
                if(! loader.isCancelled() && ! loader.hasFailed()) {
                    long age  = now - loader.timestamp;
                    if(maxAgeMillisecs > 0
                       && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent() sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the same preference file and key that saveStatusPref() writes, giving UNKNOWN if
     * nothing was stored yet; the stored string is an enum name written by setStatus(), which
     * valueOf() turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences
            = context.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager",
                                           Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus
                    .valueOf(sharedPreferences.getString("STATUS",
                                                         PlaylistStatus.UNKNOWN
                                                         .name()));
            }
        }

        return result;
    }

    // Prefix shared by the action and broadcast names.
    public static String getActionPrefix() {
        return "com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager.";
    }

    /**
     * Sets the playlist that later SAVE and EXPAND intents act on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

     /**
      * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with
      * an error broadcast; a successful write ends in SAVED and a saved broadcast.
      */
     private void savePlaylist(Playlist playlist, String filename) {
         boolean success = false;

         if(playlist != null
            && filename != null
            && ! "".equals(filename)) {
             setStatus(PlaylistStatus.SAVING);
             // Replaces the loader field, so a cancel arriving now reaches this saving loader;
             // onDestroy() leaves it alone while the status is SAVING.
             loader = new Playlist.PlaylistLoader(playlist);
             if(loader == null) {
                 return;
             }
             try {
                 loader.save(this, filename);
                 success = true;
                 setStatus(PlaylistStatus.SAVED);
                 broadcastPlaylistSaved(filename);
             } catch(IOException ex) {
                 ex.printStackTrace();
                 success = false;
             }
         }

         if(! success) {
             setStatus(PlaylistStatus.ERROR_SAVING);
             // The filename may be null here; no playlist ID is sent.
             broadcastError(filename, null);
         }
     }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that readStatus() can report it.
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_filename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus() call that follows sees the new value; the
     * file name must match the one in readStatus().
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences preferences
            = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629712.PlaylistManager",
                                   Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor !=null) {
                editor.putString(name , status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field at send time; each caller calls setStatus() first,
     * so the broadcast carries the reason for the error.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_filename, filename);
        }
        if(playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These checks read the persisted status, so they report the last status written even after
     * the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish its write; a pending or running load is marked
        // CANCELLED, as is an unfinished expansion.
        if(this.status != PlaylistStatus.SAVING
           && loader != null) {
              if(loader.isPending() || loader.isRunning()) {
                loader
                  .state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

   /**
    * Runs on the IntentService worker thread, one intent at a time in arrival order, and
    * dispatches on the action string.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
       Playlist playlist = null;

       if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_LOAD.equals(action)) {
               // LOADING is stored before the filename is checked, so pollers see a load in
               // progress even for a request that ends as ERROR_LOADING.
               setStatus(PlaylistStatus.LOADING);
               final String filename = intent.getStringExtra(EXTRA_filename);
               final long maxAgeMillisecs
                   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                         DEFAULT_MAX_AGE_MILLISECS);
               if(filename == null
                  || "".equals(filename)) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename, null);
               }
               else {
                  playlist
                     = loadPlaylist(filename, maxAgeMillisecs);

                  // Checked before the result, because a cancelled load returns null with status
                  // still LOADING and must be reported as CANCELLED_LOADING rather than not
                  // loaded. The expander test also covers an expander from an earlier expansion
                  // that is still in the field.
                  if(cancelled
                     || (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  }
                  else if(playlist != null) {
                      broadcastLoadedIntent(filename, playlist);
                  }
                  else {
                      // The broadcast carries the status loadPlaylist() left behind, for example
                      // STALE, NOT_FOUND or ERROR_LOADING.
                      broadcastPlaylistNotLoaded(filename);
                  }
               }
           } // end LOAD action
           else if (ACTION_EXPAND.equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               // Copied into a local so that a change to the static field during expansion does
               // not affect this run.
               Playlist expandingPlaylist = currentPlaylist;
               if(expandingPlaylist != null) {
                   String playlistID = expandingPlaylist.id;
                   // Each resource ID falls back to 0 when its extra is missing, and 0 is not a
                   // valid resource ID for getStringArray(), so all four extras are expected.
                   int filesTagResID =
                       intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   int titlesTagResID =
                       intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                   int descriptionsTagResID =
                       intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                   int trackTypesTagResID =
                       intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                   String filename = intent
                       .getStringExtra(EXTRA_filename);
                   boolean saveAfterExpanding = false;
                   // "".equals(null) is false, so a missing filename still reads the flag, and a
                   // later savePlaylist(playlist, null) reports ERROR_SAVING.
                   if(! "".equals(filename)) {
                       saveAfterExpanding =
                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                  false);
                   }
                   if(cancelled) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, expandingPlaylist.id);
                   }
                   else {
                       if(expandingPlaylist != null) {
                           Resources resources = getResources();
                           if(resources != null) {
                               // Stored in the field so a cancel intent can reach it while tracks
                               // are being added.
                               expander
                                   = new Playlist
                                   .PlaylistExpander(expandingPlaylist.id,
                                                     expandingPlaylist.name);
                               if(expander != null) {
                                   String[] filesTag = resources
                                       .getStringArray(filesTagResID);
                                   String[] titlesTag = resources
                                       .getStringArray(titlesTagResID);
                                   String[] descriptionsTag = resources
                                       .getStringArray(descriptionsTagResID);
                                   String[] trackTypesTag = resources
                                       .getStringArray(trackTypesTagResID);

                                   // Metadata comes from the current playlist; only the tracks
                                   // come from the resource arrays.
                                   expander.description
                                       = expandingPlaylist.description;
                                   expander.author
                                       = expandingPlaylist.author;
                                   expander.source
                                       = expandingPlaylist.source;
                                   expander.image
                                       = expandingPlaylist.image;

                                   // The four arrays are passed in the order files, titles,
                                   // descriptions, track types.
                                   playlist = expander
                                       .addTracks(filesTag, titlesTag,
                                                  descriptionsTag,
                                                  trackTypesTag)
                                       .build();
                               }
                           }
                       }
                   }

                   // This separates a cancellation already reported before building from one that
                   // happened during the build.
                   if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                       // Already reported above.
                   }
                   else if(expander != null && expander.isCancelled()) {
                       setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                       broadcastError(null, playlistID);
                   }
                   else {
                       if(playlist != null) {
                           setStatus(PlaylistStatus.EXPANDED);
                           // AudioService receives the expanded playlist. currentPlaylist is
                           // switched to it only afterwards.
                           AudioService.onPlaylistExpanded(playlist);

                           if(playlist != null) {
                               Intent broadcastIntent = new Intent();
                               broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                               // The static playlist is replaced before the broadcast is sent, so
                               // receivers calling getCurrentPlaylist() see the expanded playlist.
                               currentPlaylist = playlist;
                               broadcastIntent
                                       .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                               broadcastManager.sendBroadcast(broadcastIntent);
                           }

                           // savePlaylist() then overwrites EXPANDED with SAVING and then SAVED or
                           // ERROR_SAVING.
                           if(saveAfterExpanding) {
                               savePlaylist(playlist, filename);
                           }
                       }
                       else {
                           // Reached when nothing was built, for example when getResources()
                           // returned null.
                           setStatus(PlaylistStatus.ERROR_EXPANDING);
                           broadcastError(null, playlistID);
                       }
                   }
               }
               else {
                  // There is no current playlist to expand, so the error carries neither filename
                  // nor playlist ID.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }
           } // end EXPAND action
           else if(ACTION_SAVE.equals(action)) {
               // For valid input savePlaylist() stores SAVING again; for invalid input it moves
               // straight to ERROR_SAVING.
               setStatus(PlaylistStatus.SAVING);
               savePlaylist(currentPlaylist,
                            intent.getStringExtra(EXTRA_filename));
           }
           else if(ACTION_CANCEL.equals(action)) {
               // Cancellation is handled in onStartCommand().
           }
        }
    }

    /**
     * Sets the static current playlist before sending, so receivers of the loaded broadcast can
     * read it at once.
     */
    private void broadcastLoadedIntent(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_filename, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_filename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel acts while a
     * load or expansion is still running. The cancel intent is still passed to super and queued,
     * where onHandleIntent() ignores it; stopSelf() asks the service to stop, which leads to
     * onDestroy().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startID);
   }
} // end class
