/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued request at a time, and reports each outcome as a local broadcast. Every status change
 * goes both to a volatile field and to a private SharedPreferences entry, so other components can
 * poll progress through the static readStatus helpers. A cancel request is acted on in
 * onStartCommand, which runs on the main thread, so it can flag the loader or expander that the
 * worker is still using. The last loaded or expanded playlist sits in a static field that
 * expansion uses as its source, so a load or setCurrentPlaylist must come first.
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

public class Audio629699_PlaylistManager extends IntentService
{

	/**
	 * Shared by every instance and outlives the service. It is replaced only when a loaded or
	 * expanded broadcast is sent, or through setCurrentPlaylist, and is null until then.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio629699_PlaylistManager()
	{
		super("Audio629699_PlaylistManager");
	}
	
	 /**
	  * Written on the main thread by onStartCommand and read on the worker thread. It is only ever
	  * set to true, so once a cancel arrives, every later load or expand on this instance reports
	  * cancellation until the service is recreated.
	  */
	 private volatile boolean cancelled;
	 
	 private LocalBroadcastManager broadcastManager;
	 /**
	  * Holds the loader from the latest load or save. Each call replaces it, so a cancel reaches
	  * only the newest one.
	  */
	 private volatile Playlist.PlaylistLoader fileStore;
	 private volatile Playlist.PlaylistExpander playlistExpander;
	 
	 /**
	  * In-memory copy of the persisted status. Error and not-loaded broadcasts send its name so
	  * receivers know which outcome occurred.
	  */
	 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	 public static String getActionPrefix()
	 {
		 return ACTION_PREFIX;
	 }
	 
	 static Playlist getCurrentPlaylist() {
		 return currentPlaylist;
	 }
	 
	 static void setCurrentPlaylist(Playlist playlist) {
		 currentPlaylist = playlist;
	 }
	 
	 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus status = readStatus(contextWrapper);
		 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	 }
	 
	 static boolean isExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus status = readStatus(contextWrapper);
		 return status == PlaylistStatus.EXPANDING;
	 }
	 
	 static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus status = readStatus(contextWrapper);
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 }
	 
	 /**
	  * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	  * IllegalArgumentException if the stored text is not a constant name.
	  */
	 static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 
		 SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if (preferences != null && preferences.contains(PREF_STATUS)) {

			 String statusText = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			 status = PlaylistStatus.valueOf(statusText);
		 }
		 
		 return status;
	 }
	 
	 @Override
	 public void onCreate()
	 {
			 super.onCreate();

			 broadcastManager = LocalBroadcastManager.getInstance(this);
	 }
	 
	 @Override
	 public void onDestroy()
	 {
		 // A loader that is saving is left to finish. A load still in progress is marked cancelled
		 // so its results are dropped.
		 if (status != PlaylistStatus.SAVING){
			 if (fileStore != null) {
				 
				 if (fileStore.isPending() || fileStore.isRunning()) {
					 fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				 }
			 }
		 }
		 
		 if (playlistExpander != null) {
			 if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				 playlistExpander.cancel();
			 }
		 }
		 
		 super.onDestroy();
	 }

	 @Override
	 protected void onHandleIntent(Intent intent)
	 {
		 if (intent == null)
			 return;
		 
		 String action = intent.getAction();
		 
		 if (ACTION_LOAD.equals(action)) {
			 
			 setStatus(PlaylistStatus.LOADING);
			 String filename = intent.getStringExtra(FILENAME);
			 // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
			 // turns the age check off.
			 long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			 // A null filename also gets no FILENAME extra in the error broadcast.
			 if (filename == null || "".equals(filename)) {
				 setStatus(PlaylistStatus.ERROR_LOADING);
				 broadcastError(filename, null);
			 }

			 else {

				 Playlist playlist = loadPlaylist(filename, maxAge);
				 // Any cancel flag counts here, even one on an expander left over from an earlier
				 // expand. A playlist that loaded successfully is then still reported as
				 // CANCELLED_LOADING, although loadPlaylist has already passed it to AudioService.
				 if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
					 (playlistExpander == null || !playlistExpander.isCancelled())) {
					 if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					 } else {
						broadcastPlaylistNotLoaded(filename);
					 }
				 }
				 else {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					 broadcastError(filename, null);
				 }
			 }
		 }
		 
		 else if (ACTION_EXPAND.equals(action)) {
			 
			 setStatus(PlaylistStatus.EXPANDING);
			 Playlist playlist = null; 
			 // Captures the static field once, so a concurrent setCurrentPlaylist cannot change
			 // the source in the middle of an expand.
			 Playlist sourcePlaylist = currentPlaylist;
			 if (sourcePlaylist != null) {
				 
				 String playlistID = sourcePlaylist.id;
				 // Each of the four IDs must name a string-array resource.
				 // Resources.getStringArray throws Resources.NotFoundException for an ID that
				 // names none, including the default 0.
				 int filesID = intent.getIntExtra(FILES_RES_ID, 0);
				 int titlesID = intent.getIntExtra(TITLES_RES_ID, 0);
				 int descriptionsID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				 int typesID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				 String filename = intent.getStringExtra(FILENAME);
				 // Saving needs the extra set to true and a filename that is not empty. A null
				 // filename passes this test and is rejected later in savePlaylist, which sets
				 // ERROR_SAVING.
				 boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);         
				 if (cancelled) {
					 
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 broadcastError(null, sourcePlaylist.id);
					 return;
					
                 } else {
					 if (sourcePlaylist != null) {  
						 Resources resources = getResources();
						 if (resources != null) {
							 
							 playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							 if (playlistExpander != null) {
								
								 String[] files = resources.getStringArray(filesID);
								 String[] titles = resources.getStringArray(titlesID);
								 String[] descriptions = resources.getStringArray(descriptionsID);
								 String[] types = resources.getStringArray(typesID);
								 
								 playlistExpander.description = sourcePlaylist.description;
								 playlistExpander.image = sourcePlaylist.image;
								 playlistExpander.author = sourcePlaylist.author;
								 playlistExpander.source = sourcePlaylist.source;
								 // Metadata is copied from the source first. The track arrays are
								 // then added as parallel lists before the result is built.
								 playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
							 }
							 
							 else {
								 playlist = null;
							 }
						 }

						 else {
							 playlist = null;
						 }
					 
					 }
					 
					 else {
						 playlist = null;
					 }
					 
				 }
				
				 // Checked before success, so a cancel that lands during addTracks wins over a
				 // built playlist.
				 if (playlistExpander != null && playlistExpander.isCancelled()) {
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 broadcastError(null, playlistID);
				 }
					 
				 else if (playlist != null) {
					 // Order matters: status becomes EXPANDED, AudioService is told, and the
					 // broadcast replaces currentPlaylist. Only then does the optional save run
					 // and move the status on to SAVING and then SAVED or ERROR_SAVING.
					 setStatus(PlaylistStatus.EXPANDED);
					 AudioService.onPlaylistExpanded(playlist);
					 broadcastPlaylistExpanded(playlist, playlistID);
					 if (save) {
						 savePlaylist(playlist, filename);
					 }
				 } else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, playlistID);
				 }
			 }
			
			 else {
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
			 }         
		 }
           
		 else if (ACTION_SAVE.equals(action)) {
			 setStatus(PlaylistStatus.SAVING);
			 String filename = intent.getStringExtra(FILENAME);
			 // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
			 savePlaylist(currentPlaylist, filename);
		 }
		        
		 else if (ACTION_CANCEL.equals(action)) {
			 // Cancellation is handled in onStartCommand.
		 }
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {
		 String action = intent != null ? intent.getAction() : null;
		 
		 // Handled here rather than in onHandleIntent, because that call would sit in the queue
		 // behind the work it is meant to stop. The intent still goes to super and is queued, and
		 // onHandleIntent then ignores it.
		 if (intent != null && ACTION_CANCEL.equals(action)) {
			 cancelled = true;
			 
			 if (fileStore != null) {
				 fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 }
			 
			 if (playlistExpander != null) {
				 playlistExpander.cancel();
			 }
			 
			 // Stopping leads to onDestroy, which cancels the loader and expander again if they
			 // are pending or running.
			 stopSelf();
		 }
		 
		 return super.onStartCommand(intent, flags, startId);
	 }
     
	 private Playlist loadPlaylist(String filename, long maxAge) {
		 fileStore = new Playlist.PlaylistLoader();
		 Playlist playlist = null;
		 if (fileStore != null) {
			 try {
				 // The time is read before loading, so the time the load takes does not add to the
				 // file's age.
				 long now = System.currentTimeMillis();
				 fileStore.load(this, filename);
				 if (fileStore.isCancelled() || fileStore.hasFailed()) {
					 playlist = null;
					 // A cancelled load leaves the status at LOADING here; onHandleIntent then
					 // sets CANCELLED_LOADING.
					 if (!fileStore.isCancelled()) {
						 setStatus(PlaylistStatus.ERROR_LOADING);
					 }
				 } else {
					 long lastModified = fileStore.timestamp;
					 long age = now - lastModified;
					 // If the file's age is out of range, even though it's valid, ignore it.
					 if (maxAge > 0 && (age < 0 || age > maxAge)) {
						 setStatus(PlaylistStatus.STALE);
					 } else {
						 playlist = fileStore.getPlaylist(this);
						 setStatus(PlaylistStatus.FRESH);
						 AudioService.onPlaylistLoaded(playlist);
					 }
				 } 
			 } catch (FileNotFoundException e) {
					    // onHandleIntent then sends PLAYLIST_NOT_LOADED with the NOT_FOUND status
					    // in the STATUS extra.
					    playlist = null;
					    setStatus(PlaylistStatus.NOT_FOUND);
			 } catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 
		 return playlist;
	 }
	 
	 private void savePlaylist(Playlist playlist, String filename) {

		 if (playlist == null || filename == null || "".equals(filename)) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
			 return;
		 }
		
		 setStatus(PlaylistStatus.SAVING);
		 // A new loader wraps the playlist and replaces fileStore, so a cancel now reaches this
		 // save. onDestroy leaves it alone while the status is SAVING.
		 fileStore = new Playlist.PlaylistLoader(playlist);
		 if (fileStore != null) {

			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		 }
	 }
	 
	 /**
	  * Max age 0 disables the staleness check, so any existing file is loaded whatever its
	  * timestamp.
	  */
	 static Intent createLoadIntent(Context context, String filename) {
		 Intent intent = new Intent(ACTION_LOAD, null, context, Audio629699_PlaylistManager.class);
		 intent.putExtra(FILENAME, filename);
		 intent.putExtra(MAX_AGE_MILLISECS, 0L);
		 return intent;      
	 }
	 
	 /**
	  * The field and the preference are updated together. commit writes synchronously, so
	  * readStatus in another component sees the new value once this returns.
	  */
	 private void setStatus(PlaylistStatus status) {
		 this.status = status;
		 saveStatusPref(PREF_STATUS, status);
	 }
	 
	 private void saveStatusPref(String name, PlaylistStatus status) {
		 
		 SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if (preferences != null) {
			 SharedPreferences.Editor editor = preferences.edit();
			 if (editor != null) {
				 editor.putString(name, status.name());
				 editor.commit();
			 }
		 }
	 }
	 
	 private void broadcastError(String filename, String playlistID) {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_BROADCAST_ERROR);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra(STATUS, status.name());
		 if (filename != null)
			 intent.putExtra(FILENAME, filename);
		 if (playlistID != null)
			 intent.putExtra(PLAYLIST_ID, playlistID);
		 broadcastManager.sendBroadcast(intent);
	 }
	 
	 private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 // currentPlaylist changes only here, after the cancel checks in onHandleIntent have
		 // passed.
		 currentPlaylist = playlist;
		 intent.putExtra(FILENAME, filename);
		 intent.putExtra(PLAYLIST_ID, playlist.id);
		 broadcastManager.sendBroadcast(intent);
	 }
	 
	 private void broadcastPlaylistSaved(String filename) {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra(FILENAME, filename);
		 broadcastManager.sendBroadcast(intent);
	 }
     
	 private void broadcastPlaylistExpanded(Playlist playlist, String playlistID) {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 currentPlaylist = playlist;
		 intent.putExtra(PLAYLIST_ID, playlist.id);
		 broadcastManager.sendBroadcast(intent);
	 }
     
	 private void broadcastPlaylistNotLoaded(String filename) {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra(STATUS, status.name());
		 intent.putExtra(FILENAME, filename);
		 broadcastManager.sendBroadcast(intent);
	 }

	 private static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager.";
	 private static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.";
	 private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629699.PlaylistManager";
	 private static final String PREF_STATUS = "STATUS";
	 public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	 public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	 public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	 public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	 public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	 public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	 public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	 public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
	 public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	 
	 private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	 private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	 private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	 private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
         
	 public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	 public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	 public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	 public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	 private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	 
	 /**
	  * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	  */
	 private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;   
}
