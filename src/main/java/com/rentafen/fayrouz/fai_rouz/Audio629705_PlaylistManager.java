/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND adds tracks from four string-array resources to the
 * current playlist, and SAVE writes the current playlist to a file, while CANCEL is acted on as
 * soon as it arrives. Results go out as local broadcasts, and the current playlist is kept in a
 * static field that other components reach through getCurrentPlaylist and setCurrentPlaylist.
 * Every status change is also written to a private SharedPreferences file, so the static
 * readStatus helpers can report progress without a reference to the service.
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

 public class Audio629705_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it outlives each service instance and is what EXPAND and SAVE work on; LOAD and
     * EXPAND replace it on success before broadcasting.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager   broadcastManager;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile        Playlist.PlaylistLoader     loader;
    private volatile        Playlist.PlaylistExpander   expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * to report why a step ended.
     */
    private volatile        PlaylistStatus      status      = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so once set, later LOAD and
     * EXPAND intents handled by the same instance also end as cancelled.
     */
    private volatile        boolean             cancelled;

    /** convenience method for creating an intent to load the playlist */
    static Intent createLoadIntent(Context context, String playlistFileName )
    {
        final Intent    intent = new Intent( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.LOAD", null, context, Audio629705_PlaylistManager.class );
        intent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",  playlistFileName );
        // A maximum age of 0 turns off the age check in loadPlaylist, so a load started by this
        // intent is accepted however old the file is.
        intent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }
    
    public Audio629705_PlaylistManager() 
    {
        super("Audio629705_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so the broadcast helpers can use it from the worker thread; every broadcast
        // from this service stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader
     * or expander at once instead of waiting behind the work it is meant to stop. The CANCEL
     * intent is still passed on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // If the state is set before loadPlaylist checks isCancelled, that call returns no
                // playlist.
                if (loader != null)     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)   expander.cancel();
                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus( PlaylistStatus.LOADING );
                final String    playlistFileName    = intent.getStringExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME" );
                // A missing extra means a limit of 86,400,000 ms (24 hours); createLoadIntent sets
                // 0 instead.
                long            maxAge              = intent.getLongExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                // A missing or empty name ends as ERROR_LOADING, and the error broadcast then has
                // no FILENAME extra when the name was null.
                if (playlistFileName == null || "".equals(playlistFileName))
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( playlistFileName, null );
                }
                else
                {
                    final Playlist playlist = loadPlaylist( playlistFileName, maxAge );
                    // Any cancel wins over a result: the flag, or either worker's cancelled state,
                    // gives CANCELLED_LOADING even if a playlist came back. The expander checked
                    // here is whatever an earlier EXPAND left in the field.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( playlistFileName, null );
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null) 
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist gets the new playlist; the broadcast itself
                            // carries only the file name and id.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", playlistFileName );
                            loadedIntent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            broadcastManager.sendBroadcast( loadedIntent );
                        }
                    }
                    else
                    {
                        // STATUS carries the reason set by loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        loadedIntent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name() );
                        loadedIntent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", playlistFileName );
                        broadcastManager.sendBroadcast( loadedIntent );
                    }
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.EXPAND".equals( action ))
            {
                // EXPANDING is written first, so isExpanding reports true even when the step then
                // fails for want of a current playlist.
                setStatus( PlaylistStatus.EXPANDING );
                // Read once into a local so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded partway through.
                final Playlist  playlist    = currentPlaylist;
                if (playlist != null)
                {
                    final String        currentId   = playlist.id;

                    // Each id defaults to 0 when absent, and 0 is not a valid resource id, so
                    // callers must supply all four array ids for getStringArray to succeed.
                    final int           filesResId                  = intent.getIntExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int           titlesResId                 = intent.getIntExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int           descriptionsResId           = intent.getIntExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int           trackTypesResId             = intent.getIntExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String        saveName                    = intent.getStringExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME" );
                    // Saving needs both a name other than "" and SAVE_AFTER_EXPANDING set true; a
                    // missing name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean       shouldSaveAfterExpanding    = !"".equals(saveName) && intent.getBooleanExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    Playlist    expanded;
                    // Checked only once, before any work starts; a CANCEL that arrives later
                    // reaches the expander through expander.cancel instead.
                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        expanded = null;
                    }
                    else if (playlist != null)
                    {
                        final Resources     resources   = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before the resources are read so onStartCommand
                            // and onDestroy can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if (expander != null) 
                            {
                                final String filenames[]        = resources.getStringArray( filesResId );
                                final String titles[]           = resources.getStringArray( titlesResId );
                                final String descriptions[]     = resources.getStringArray( descriptionsResId );
                                final String trackTypes[]       = resources.getStringArray( trackTypesResId );
                                // Folder, author, image and title are copied from the current
                                // playlist along with its id and name, so only the tracks come
                                // from the resources.
                                expander.path           = playlist.folder;
                                expander.author         = playlist.author;
                                expander.image          = playlist.image;
                                expander.title          = playlist.title;
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                            else
                                expanded = null;
                        }
                        else
                            expanded = null;
                    }
                    else
                        expanded = null;
                    // Marks the early cancel, which has already broadcast its error, so it is not
                    // reported twice.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported above.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(  null, currentId );
                    }
                    else if (expanded != null)
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService gets the expanded playlist before any receiver hears of it.
                        AudioService.onPlaylistExpanded( expanded );
                        if (expanded != null)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaces the current playlist so later SAVE intents and
                            // getCurrentPlaylist use the expanded version.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
                            broadcastManager.sendBroadcast( expandedIntent );
                        }
                        // Saving runs after the expanded broadcast on the same thread, so the
                        // status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (shouldSaveAfterExpanding) savePlaylist( expanded, saveName );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(  null, currentId );
                    }
                }
                else
                {
                    // With no current playlist, the error carries neither a file name nor a
                    // playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(  null, null );
                }
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.SAVE".equals( action ))
            {
                // savePlaylist sets SAVING again; a null current playlist or a missing name ends
                // as ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME" ) );
            }
            else if ("com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.action.CANCEL".equals( action ))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Writes the playlist through a PlaylistLoader built around it, then reports PLAYLIST_SAVED or
     * an ERROR broadcast with ERROR_SAVING; both SAVE and EXPAND-with-save come through here.
     */
    private void savePlaylist( Playlist playlist, String playlistFileName )
    {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(  playlistFileName, null );
        }
        else
        {
            setStatus( PlaylistStatus.SAVING );
            // Replaces any loader left by an earlier LOAD; while the status is SAVING, onDestroy
            // leaves this loader alone so the write is not cut short.
            loader = new Playlist.PlaylistLoader( playlist );
            if (loader != null) 
            {
                try
                {
                    loader.save( this, playlistFileName );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved(  playlistFileName );
                }
                catch (IOException  ioe)
                {
                    ioe.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError(  playlistFileName, null );
                }
            }
        }
    }

    /**
     * Returns null unless the load finished, was neither cancelled nor failed, and is young
     * enough. The status records FRESH, STALE, NOT_FOUND or ERROR_LOADING; it stays LOADING when
     * the loader was cancelled, and is ERROR_LOADING when it failed.
     */
    private Playlist loadPlaylist( String playlistFileName, long maxAgeMilliseconds )
    {
        Playlist playlist = null;
        
        // Kept in the field so a CANCEL handled in onStartCommand can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from the start of this call back to
                // the loader's timestamp.
                final long started = System.currentTimeMillis();
                loader.load( this, playlistFileName );
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long finished = loader.timestamp;
                    // With started at 1,000,000 and loader.timestamp at 900,000, age is 100,000 ms
                    // and passes when the limit is at least 100,000. A negative age is rejected
                    // unless the limit is 0 or less, which turns the check off.
                    final long age = started - finished;
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
                    {
                        playlist = loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch (IOException  ioe)
            {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }
    
    /**
     * The loader is spared while the status is SAVING, but the expander is cancelled whenever it
     * is pending or running, whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // cancel a loader or expander that is still busy, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

        super.onDestroy();
    }

    /**
     * Every error broadcast carries the current status name, so setStatus must be called first;
     * the file name and playlist id are added only when not null.
     */
    private void broadcastError( String fileName, String playlistId )
    {
        final Intent    intent = new Intent();
        intent.setAction( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name() );
        if (fileName != null) intent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", fileName );
        if (playlistId != null) intent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        broadcastManager.sendBroadcast( intent );
    }
    
    /**
     * Sent after setStatus(SAVED) and carries only the file name.
     */
    private void broadcastPlaylistSaved( String fileName )
    {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        loadedIntent.putExtra( "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( loadedIntent );
    }
    
    /**
     * Keeps the field and the stored copy in step: the field serves this instance's broadcasts,
     * and the stored copy serves readStatus in other components.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        saveStatus( "STATUS", status );
    }
    
    private void saveStatus( String key, PlaylistStatus value ) 
        { 
            // readStatus must use the same file name.
            final SharedPreferences prefs = getSharedPreferences( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager", Context.MODE_PRIVATE );
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putString( key, value.name() );
                    // commit stores the change before returning, so a readStatus call made right
                    // after setStatus sees the new value.
                    editor.commit();
                }
            }
        }

    /*package local*/ static PlaylistStatus readStatus( ContextWrapper context ) 
    {
        // UNKNOWN is returned when nothing has been stored yet. valueOf throws
        // IllegalArgumentException for a name that is not an enum constant, which holds for names
        // written by saveStatus.
        PlaylistStatus  status      = PlaylistStatus.UNKNOWN;
        final SharedPreferences     prefs   = context.getSharedPreferences( "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager", Context.MODE_PRIVATE );
        if (prefs != null && prefs.contains( "STATUS" ))
        {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    /*package local*/ static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        // Based on the stored status, so it reports the last step begun or ended, not whether the
        // service is still alive.
        final PlaylistStatus status = readStatus( context );
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
            
    }

    /*package local*/ static boolean isExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /*package local*/ static boolean isSavingOrExpanding( ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*package local*/ static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /*package local*/ static void setCurrentPlaylist( Playlist playlist )
    {
        // Lets another component replace the playlist that the next EXPAND or SAVE will work on.
        currentPlaylist = playlist;
    }

    /**
     * Actions and broadcasts start with this prefix, but the extra keys start with
     * "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra." and do not.
     */
    public static  String  getActionPrefix()   { return "com.rentafen.fayrouz.fai_rouz.Audio629705.PlaylistManager."; }
}
