/*
 * Handles playlist load, expand and save requests on a worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action, keeps the
 * latest playlist in a static field, and hands loaded or expanded playlists to AudioService. Every
 * status change goes through setStatus, which updates a volatile field and shared preferences, so
 * the static status queries work from any ContextWrapper. Cancel intents are handled early in
 * onStartCommand on the main thread, which flags the loader or expander the worker is using.
 */
package com.mivorio.dev455392.app803231;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio321754_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app803231.Audio321754.PlaylistManager";
 /**
  * Status is persisted in a preferences file named after the action prefix, and getStatus reads it
  * back for code in this package.
  */
 private static final String PREFERENCES_NAME = ACTION_PREFIX;
 
 private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
 private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
 private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
 private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
 
 private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
 
 private static final String BROADCAST_PLAYLIST_LOADED =
  BROADCAST_PREFIX + ".PLAYLIST_LOADED";
 private static final String BROADCAST_PLAYLIST_NOT_LOADED =
  BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
 private static final String BROADCAST_PLAYLIST_EXPANDED =
  BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
 private static final String BROADCAST_PLAYLIST_SAVED =
  BROADCAST_PREFIX + ".PLAYLIST_SAVED";
 private static final String BROADCAST_ERROR =
  BROADCAST_PREFIX + ".ERROR";
 
 /**
  * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
  * must use these constants and not rebuild the strings.
  */
 private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app803231.PlaylistManager";
 
 private static final String EXTRA_FILENAME =
  EXTRA_PREFIX + ".extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS =
  EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_FILES_RES_ID =
  EXTRA_PREFIX + ".extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID =
  EXTRA_PREFIX + ".extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID =
  EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID =
  EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING =
  EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_STATUS =
  EXTRA_PREFIX + ".extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID =
  EXTRA_PREFIX + ".extra.PLAYLIST_ID";
 
 private static final String PREF_STATUS = "STATUS";
 
 /**
  * Shared across service instances and with setCurrentPlaylist callers; ACTION_EXPAND and
  * ACTION_SAVE work on whatever it holds, so a load or setCurrentPlaylist must come first.
  */
 private static Playlist currentPlaylist = null;
 
 private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
 
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * These are fields, not locals, so onStartCommand and onDestroy can cancel the loader or expander
  * the worker is using; savePlaylist reuses the loader field.
  */
 private volatile Playlist.PlaylistLoader playlistLoader;
 private volatile Playlist.PlaylistExpander playlistExpander;
 private volatile boolean cancelled;
 
 public Audio321754_PlaylistManager()
 {
  super("Audio321754_PlaylistManager");
 }
 
 static Intent createLoadIntent(Context context, String filename)
 {
  Intent intent =
   new Intent(ACTION_LOAD, null, context, Audio321754_PlaylistManager.class);
  
  intent.putExtra(EXTRA_FILENAME, filename);
  // A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
  // extra gets the one-day default instead.
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  
  return intent;
 }
 
 private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
 {
  Playlist playlist = null;
  
  // Published before load starts so a cancel arriving on the main thread can mark this loader
  // cancelled mid-load.
  playlistLoader = new Playlist.PlaylistLoader();
  
  if (playlistLoader != null)
  {
   try
   {
    long now = System.currentTimeMillis();
    
    playlistLoader.load(this, filename);
    
    // A failed load returns null, and the caller then sends the not-loaded broadcast carrying
    // ERROR_LOADING.
    if (playlistLoader.hasFailed())
     setStatus(PlaylistStatus.ERROR_LOADING);
    
    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
    {
     // Example: a max age of 86,400,000 and a timestamp 3,600,000 ms before now give an elapsed
     // time of 3,600,000, which is in range, so FRESH; a timestamp later than now gives a negative
     // value and STALE, unless the max age is zero or less.
     long elapsedMillisecs = now - playlistLoader.timestamp;
     
     // A max age of zero or less accepts a saved playlist of any age
     if (maxAgeMillisecs <= 0 ||
         (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs))
     {
      playlist = playlistLoader.getPlaylist(this);
      
      setStatus(PlaylistStatus.FRESH);
      
      AudioService.onPlaylistLoaded(playlist);
     }
     else
     {
      setStatus(PlaylistStatus.STALE);
     }
    }
   }
   catch (FileNotFoundException fnfe)
   {
    // A missing file is recorded as NOT_FOUND, and the caller turns the null result into a
    // not-loaded broadcast.
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException ioe)
   {
    ioe.printStackTrace();
    
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  
  return playlist;
 }
 
 static PlaylistStatus getStatus(ContextWrapper context)
 {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences preferences =
   context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  
  if (preferences != null && preferences.contains(PREF_STATUS))
  {
   // saveStatus stores enum names, so valueOf maps the string back; a stored string that is not a
   // PlaylistStatus name would throw IllegalArgumentException.
   status =
    PlaylistStatus.valueOf(
     preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
  }
  
  return status;
 }
 
 public static String getActionPrefix()
 {
  // The prefix plus a dot matches the start of each action and broadcast string defined here.
  return ACTION_PREFIX + ".";
 }

 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }

 private void savePlaylist(Playlist playlist, String filename)
 {
  // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, which
  // omits the filename extra when it is null.
  if (playlist == null || filename == null || "".equals(filename))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   
   broadcastError(filename, null);
  }
  else
  {
   setStatus(PlaylistStatus.SAVING);
   
   // Replaces any loader left from an earlier load; while status is SAVING, onDestroy leaves this
   // loader running.
   playlistLoader = new Playlist.PlaylistLoader(playlist);
   
   if (playlistLoader != null)
   {
    try
    {
     playlistLoader.save(this, filename);
     
     setStatus(PlaylistStatus.SAVED);
     
     broadcastPlaylistSaved(filename);
    }
    catch (IOException ioe)
    {
     ioe.printStackTrace();
     
     setStatus(PlaylistStatus.ERROR_SAVING);
     
     broadcastError(filename, null);
    }
   }
  }
 }
 
 private void setStatus(PlaylistStatus status)
 {
  this.status = status;
  
  // Keeps the field and the stored preference in step: broadcasts read the field and the static
  // queries read the preference.
  saveStatus(PREF_STATUS, status);
 }
 
 private void broadcastPlaylistSaved(String filename)
 {
  Intent broadcastIntent = new Intent();
  
  broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  
  // Set filename
  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  
  localBroadcastManager.sendBroadcast(broadcastIntent);
 }
 
 private void saveStatus(String name, PlaylistStatus status)
 {
  SharedPreferences sharedPreferences =
   getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  
  if (sharedPreferences != null)
  {
   SharedPreferences.Editor editor = sharedPreferences.edit();
   
   if (editor != null)
   {
    editor.putString(name, status.name());
    // commit() writes synchronously on the calling thread, the worker here, so the stored status
    // is current before the next step runs.
    editor.commit();
   }
  }
 }
 
 private void broadcastError(String filename, String playlistId)
 {
  // Send error broadcast
  Intent broadcastIntent = new Intent();
  
  // The status extra carries the last status set, which tells receivers which failure or cancel
  // case occurred.
  broadcastIntent.setAction(BROADCAST_ERROR);
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  
  // Set status
  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
  
  if (filename != null)
  {
   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  }
  
  if (playlistId != null)
  {
   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  }
  
  localBroadcastManager.sendBroadcast(broadcastIntent);
 }
 
 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }
 
 static boolean isExpanding(ContextWrapper context)
 {
  return (getStatus(context) == PlaylistStatus.EXPANDING);
 }

 static boolean isLoading(ContextWrapper context)
 {
  PlaylistStatus status = getStatus(context);
  
  // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in a
  // save.
  return (status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING);
 }

 static boolean isSaving(ContextWrapper context)
 {
  PlaylistStatus status = getStatus(context);
  
  return (status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING);
 }

 @Override
 public void onCreate()
 {
  super.onCreate();

  localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 }
 
 @Override
 public void onDestroy()
 {
  // The loader is left alone while saving, so a save in progress can finish; otherwise a pending
  // or running load is marked cancelled directly.
  if (status != PlaylistStatus.SAVING && playlistLoader != null &&
      (playlistLoader.isPending() || playlistLoader.isRunning()))
  {
   playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  
  if (playlistExpander != null &&
      (playlistExpander.isPending() || playlistExpander.isRunning()))
  {
   playlistExpander.cancel();
  }
  
  super.onDestroy();
 }
 
 @Override
 protected void onHandleIntent(Intent intent)
 {
  if (intent != null)
  {
   final String action = intent.getAction();
   
   if (ACTION_LOAD.equals(action))
   {
    setStatus(PlaylistStatus.LOADING);
    
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // Without the extra, saved playlists older than one day (86,400,000 ms) count as stale.
    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
      24 * 60 * 60 * 1000L);	// Default to 1 day
    
    if (filename == null || "".equals(filename))
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
     
     broadcastError(filename, null);
    }
    else
    {
     Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
     
     // Cancellation wins over any result; the expander check also covers an expander left from an
     // earlier expand in this instance.
     if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
         (playlistExpander != null && playlistExpander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      
      broadcastError(filename, null);
     }
     else if (playlist != null)
     {
      if (playlist != null)
      {
       Intent broadcastIntent = new Intent();
       
       broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       
       currentPlaylist = playlist;
       
       // Set filename
       broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       
       // Set playlist ID
       broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       
       localBroadcastManager.sendBroadcast(broadcastIntent);
      }
     }
     else
     {
      // Send not loaded broadcast
      Intent broadcastIntent = new Intent();
      
      // Reached for NOT_FOUND, STALE or ERROR_LOADING, and the status extra tells them apart.
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
      // Set status
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      
      // Set filename
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      
      localBroadcastManager.sendBroadcast(broadcastIntent);
     }
    }
   }
   else if (ACTION_EXPAND.equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    
    // Expansion builds on the playlist left by a previous load, expand or setCurrentPlaylist; with
    // none, it fails with ERROR_EXPANDING and no IDs.
    Playlist playlist = currentPlaylist;
    
    if (playlist != null)
    {
     String playlistId = playlist.id;
     // Each resource ID defaults to 0, which getStringArray cannot resolve, so all four extras
     // must be supplied.
     int filesResId =
      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     int titlesResId =
      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     int descriptionsResId =
      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     int trackTypesResId =
      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     String filename = intent.getStringExtra(EXTRA_FILENAME);
     // An empty filename turns saving off; a null filename with the flag set still reaches
     // savePlaylist, which records ERROR_SAVING.
     boolean saveAfterExpanding =
      !("".equals(filename)) &&
      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     
     // A cancel seen before building returns at once and leaves currentPlaylist unchanged.
     if (cancelled)
     {
      playlist = null;
      
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      
      broadcastError(null, playlistId);
      return;
     }
     else if (playlist != null)
     {
      Resources resources = getResources();
      
      if (resources != null)
      {
       playlistExpander =
        new Playlist.PlaylistExpander(playlist.id, playlist.name);
       
       if (playlistExpander != null)
       {
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        
        playlistExpander.description = playlist.description;
        playlistExpander.artist = playlist.artist;
        playlistExpander.artwork = playlist.artwork;
        playlistExpander.website = playlist.website;
        // Metadata is copied onto the expander before build, so the new playlist keeps the
        // description, artist, artwork and website of the one it replaces.
        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
       }
       else
       {
        playlist = null;
       }
      }
      else
      {
       playlist = null;
      }
     }
     
     if ((playlistExpander != null && playlistExpander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      
      broadcastError(null, playlistId);
     } 
     else if (playlist != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      
      // The audio service gets the expanded playlist, the one that replaces currentPlaylist below.
      AudioService.onPlaylistExpanded(playlist);
      
      // Send expanded broadcast
      if (playlist != null)
      {
       Intent broadcastIntent = new Intent();
       
       broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       
       currentPlaylist = playlist;
       
       broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       
       localBroadcastManager.sendBroadcast(broadcastIntent);
      }
      
      if (saveAfterExpanding)
      {
       savePlaylist(playlist, filename);
      }
     }
     else
     {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      
      broadcastError(null, playlistId);
     }
    }
    else
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     
     broadcastError(null, null);
    }
   }
   else if (ACTION_SAVE.equals(action))
   {
    // savePlaylist sets SAVING again, or switches to ERROR_SAVING when there is no current
    // playlist or filename.
    setStatus(PlaylistStatus.SAVING);
    
    Playlist playlist = currentPlaylist;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    
    savePlaylist(playlist, filename);
   }
   else if (ACTION_CANCEL.equals(action))
   {
   }
  }
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // Handle cancel action immediately
  if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
  {
   // This runs on the main thread, so the flags reach a worker that is blocked inside a load or
   // expand.
   cancelled = true;
   
   if (playlistLoader != null)
   {
    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
   
   if (playlistExpander != null)
   {
    playlistExpander.cancel();
   }
   
   // stopSelf leads to onDestroy, which cancels the loader and expander again, unless the loader
   // is saving.
   stopSelf();
  }
  
  return super.onStartCommand(intent, flags, startId);
 }
}
