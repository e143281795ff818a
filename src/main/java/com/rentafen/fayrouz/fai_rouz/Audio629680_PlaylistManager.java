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
 * An {@link IntentService} subclass for loading/saving/expanding playlists in a background thread
 * away from the UI thread.
 */
public class Audio629680_PlaylistManager extends IntentService {

    /* INTENT PARAMETERS FOR CONFIGURING REQUESTS */
    
	public static String getPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.";
	}
	
	/** Name of the shared preferences holding the status. */
	private static final String PREFERENCES_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager";
	/** Key of the status in the shared preferences. */
	private static final String KEY_STATUS = "STATUS";

	/** Contains the name of the playlist to save/load/loaded/expanded. */
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	/** Contains the resource id for the file names array. */
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	/** Contains the resource id for the titles array. */
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	/** Contains the resource id for the descriptions array. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Contains the resource id for the track type array. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Should the playlist be saved after expanding from the resources? */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** How old a loaded playlist may be. */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/* INTENT PARAMETERS FOR BROADCAST RESPONSES */
	
	/** Contains the id of the playlist loaded/expanded. */
	private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	/** Contains the status of the playlist loading process. */
	private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

	/* LIST OF BROADCAST ACTIONS */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.broadcast.ERROR";
	
	/* LIST OF ACTION CONSTANTS */
    /** Load the playlists. */
    private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.LOAD";
    
    /** Expand the playlist by converting the resources to media files. */
    private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.EXPAND";
    
    /** Save a given playlist to disk. */
    private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.SAVE";

    /** Cancel the loading or expanding. */
    private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629680.PlaylistManager.action.CANCEL";
    
	/**
	 * The current status of the service - i.e. if it is currently busy
	 * loading, expanding or saving a {@link Playlist}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Handles loading and saving of playlists on disk. */
	private volatile Playlist.PlaylistLoader loader;
	/** Handles expanding of playlists into defined media. */
	private volatile Playlist.PlaylistExpander expander;
	/** Keeps a handle to the current playlist at all times. */
	private static Playlist currentPlaylist;
	/** Helps to broadcast localised intents. */
	private LocalBroadcastManager broadcaster;
	/** Indicates if the service was cancelled */
	private volatile boolean cancelled;
    
    /**
     * Creates an IntentService whose worker thread is named after this class.
     */
    public Audio629680_PlaylistManager() 
    {
		// This name is given to the worker thread that runs onHandleIntent.
		super(Audio629680_PlaylistManager.class.getSimpleName());
	}
    /**
     * Retrieves the current playlist loaded into memory.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Helper method for creating an intent for loading playlists.
     * 
     * @param context The context for which the intent will be used.
     * @param filename The filename to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio629680_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the age check in loadPlaylist, so this intent accepts a
        // playlist of any age. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }
    
    /**
     * Helper method for loading an existing playlist into memory.
     * 
     * @param filename The name of the playlist to load.
     * @param maxAgeMilliseconds Out of date limit in milliseconds.
     * @return The loaded playlist. NULL if something went wrong.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null; 
    	if (loader != null) {
	        try {
	        	// The time is taken before loading, so the age is measured from the start of the
	        	// request and not from when the read finishes.
	        	long time = System.currentTimeMillis();
	        	loader.load(Audio629680_PlaylistManager.this, filename);
	        	
	        	// A cancelled load leaves the status untouched and a failed one sets ERROR_LOADING;
	        	// both return null.
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		// Are we actually interested in the age of the playlist?
	        		long millis = time - loader.timestamp;
					// The playlist is STALE when its timestamp lies in the future or is older than
					// the limit. For example, with a limit of 86400000 and a timestamp 90000000 ms
					// before the start, it is stale. A stale playlist returns null without being
					// converted.
					if (maxAgeMilliseconds > 0 && (millis < 0 || millis > maxAgeMilliseconds)) {
		        		setStatus(PlaylistStatus.STALE);
		        		return playlist;
		        	}
		        	playlist = loader.getPlaylist(Audio629680_PlaylistManager.this);
		        	setStatus(PlaylistStatus.FRESH);
		        	
		            // Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
    }

    /**
	 * Read the last saved status of the playlist manager.
	 * 
	 * @param c Context from which the preferences will be opened.
	 * @return The saved status (or UNKNOWN if none was saved).
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// The status comes from preferences, not from the field. Static callers therefore see the
		// last value written by setStatus, even when no service instance is alive.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			// If the stored name matches no PlaylistStatus constant, valueOf throws
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Are we processing an expanding playlist service action?
	 * 
	 * @param c The context used to perform the check.
	 * @return Is it expanding a playlist?
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Are we processing a loading or expanding playlist service action?
	 * 
	 * @param c The context used to perform the check.
	 * @return Are we currently loading anything?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus read = readStatus(c);
		boolean result = read == PlaylistStatus.LOADING || read == PlaylistStatus.EXPANDING;
		return result;
	}
	
	/**
	 * Are we processing a saving or expanding playlist service action?
	 * 
	 * @param c The context used to perform the check.
	 * @return Are we currently saving or expanding anything?
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus read = readStatus(c);
		boolean result = read == PlaylistStatus.SAVING || read == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so it must exist before any intent is
    	// handled.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
    	// Stop the loader unless it is saving.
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
    protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
	        final String action = intent.getAction();
	        
	        // What to do if we are loading a playlist.
	        if (ACTION_LOAD.equals(action)) {
	
	        	setStatus(PlaylistStatus.LOADING);
	
	        	// Start with loading the playlist.
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Defaults to one day.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
	            // Must get a filename.
	            if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	            } else {
		            Playlist p = loadPlaylist(filename, maxAge);
	
		            // If cancelled, don't go ahead - can't have it both ways.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
	            	} else {
		            	
		            	// Can't do much without any data from the playlist!
		            	if (p != null) {
		            		
		            		// Broadcast an intent to identify that we have loaded.
			            	if (p != null) {
			            		Intent i = new Intent();
			            		i.setAction(BROADCAST_PLAYLIST_LOADED);
			            		i.addCategory(Intent.CATEGORY_DEFAULT);
			            		// currentPlaylist is replaced only after a successful load.
			            		currentPlaylist = p;
		
			    				i.putExtra(EXTRA_FILENAME, filename);
			    				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			    				broadcaster.sendBroadcast(i);
			            	}
		            		
		            	} else {
		            		
			            	// Tell the activity that we cannot load the playlist
			    			Intent i = new Intent();
			        		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
			                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
			                // ERROR_LOADING, or still LOADING if the loader was cancelled.
			                i.putExtra(EXTRA_STATUS, status.name());
			                i.putExtra(EXTRA_FILENAME, filename);
		    			broadcaster.sendBroadcast(i);
		    			
		            	}
	            	}
	            }
	            
	        // Option 2: we are expanding the resource files into media storage
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	            // We need the current playlist - it should be a simple playlist with file information and information populated.
	            final Playlist p = currentPlaylist;
	            	            
	            // We need a playlist to expand obviously.
	            if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
	            } else {
		            Playlist transformed = null;
		            String filename = null; 
		            boolean save = false;
					// The id is kept so error broadcasts after expansion can still name the
					// original playlist.
					String id = p.id;
		        	
		        	// Attributes for an ExpandedPlaylist.
		            int nameId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int artistId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
			        	broadcastError(null, p.id);
			        	return;
			        	
		            // If the playlist exists, create ExpandedPlaylist.
		            } else if (p != null) {
			    		Resources r = getResources();
			    		if (r != null) {
			    			
			    			// An empty filename turns saving off. A null filename does not, but
			    			// savePlaylist then rejects it with ERROR_SAVING.
			    			save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    			
			    			// Create the expanded playlist from the current playlist.
			    			expander = new Playlist.PlaylistExpander(p.id, p.name);
			    			if (expander != null) {
			    				String[] filenames = r.getStringArray(nameId);
			    				String[] titles = r.getStringArray(titlesId);
			    				String[] artists = r.getStringArray(artistId);
			    				String[] types = r.getStringArray(typeId);
			    				// Copy the attributes from the original.
			    				expander.description = p.description;
			    				expander.category = p.category;
			    				expander.author = p.author;
			    				expander.title = p.title;
								transformed = expander.addTracks(filenames, titles, artists, types).build();
			    			}
			    		}
		            }
		            
		            // Cancellation is checked after expand returns, so a cancel during expansion
		            // discards the result.
		            if ((expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
			        	broadcastError(null, id);
		            } else if (transformed != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		
			    		// Hand the expanded playlist to the audio service.
		            	AudioService.onPlaylistExpanded(transformed);
			    		if (transformed != null) {
		            		Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = transformed;
				    		
				    		i.putExtra(EXTRA_PLAYLIST_ID, transformed.id);
			    			broadcaster.sendBroadcast(i);
		            	}
			    		
			    		// Should we save this transformed playlist?
			    		if (save) {
			    			// Saving happens after the EXPANDED broadcast, so the status moves on
			    			// to SAVING and then SAVED or ERROR_SAVING.
			    			savePlaylist(transformed, filename);
			    		}
					    			
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
			        	broadcastError(null, id);
					}
	            }
	        	
	        // Option 3: we are saving a playlist to a file.
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            // We need the current playlist - it should be a simple playlist with file information and information populated.
	            final Playlist p = currentPlaylist;
	            	            
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            
	            // This saves whatever currentPlaylist holds. If it is null, the result is
	            // ERROR_SAVING.
	            savePlaylist(p, filename);
	        
	        // Option 4: we are cancelling the loading or expansion process
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Already handled in onStartCommand().
	        }
		}
    }
	
	private void savePlaylist(Playlist p, String filename) {
		
		// Before trying to save an expanded playlist, make sure it is valid
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	    	// This replaces the loader field, so a cancel or onDestroy during the save targets
	    	// this save loader.
	    	loader = new Playlist.PlaylistLoader(p);
	    	
			if (loader == null) {
				return;
			}
	    	try {
				loader.save(Audio629680_PlaylistManager.this, filename);
				// On success the method returns here, so the failure status below is reached only
				// after an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Saving failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}
    
	/**
	 * Set the status, and save it.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field and preferences change together. Set the status before broadcastError, because
		// it sends the field value.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	/**
	 * Notify that a playlist has been saved to disk.
	 * 
	 * @param filename The name of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Save the status of the playlist loader in the shared preferences.
	 * 
	 * @param key The preference key.
	 * @param status The new status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error against a playlist filename or playlist id (if either or both are provided).
	 * 
	 * @param filename A filename.
	 * @param id A playlist id.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns which step failed from the current status.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
		broadcaster.sendBroadcast(i);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Cancel is handled here on the main thread. onHandleIntent runs one intent at a time,
			// so a queued cancel would only arrive after the load or expand it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	// stopSelf leads to onDestroy, which cancels a loader or expander that is still
		    	// running or pending, unless a save is in progress.
		    	stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
		// where the CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
