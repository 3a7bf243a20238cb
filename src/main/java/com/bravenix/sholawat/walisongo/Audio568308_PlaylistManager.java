/*
 * Loads, expands and saves playlists on an IntentService worker thread, recording each step as a
 * PlaylistStatus name in private SharedPreferences so other components can poll progress through
 * the static helpers. onHandleIntent dispatches LOAD, EXPAND and SAVE, sets a status, hands the
 * work to Playlist.PlaylistLoader or PlaylistExpander, and reports the outcome through
 * LocalBroadcastManager. The last loaded or expanded playlist is kept in a static field and is the
 * input for later EXPAND and SAVE requests, so a successful LOAD or a setLastPlaylist call must
 * come first. CANCEL is acted on in onStartCommand on the main thread, which flags the loader or
 * expander the worker is using.
 */
package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568308_PlaylistManager extends IntentService
{
  private static final String PREFIX = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.";
  /**
   * Preferences file written by updateStatus on the service and read by readStatus from any
   * ContextWrapper, so both sides must use this same name.
   */
  private static final String PREFS_NAME = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_ERROR = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String EXTRA_FILENAME = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.sholawat.walisongo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * These four are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so the playlist outlives each service instance, which stops once its queue drains;
   * EXPAND and SAVE read it from here.
   */
  private static Playlist lastPlaylist;

  public Audio568308_PlaylistManager()
  {
    super("Audio568308_PlaylistManager");
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; an intent
   * without this extra would default to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio568308_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the loader finished uncancelled, did not fail and is young
   * enough; otherwise returns null and leaves the reason in the status. Example: with maxAgeMillis
   * 86,400,000 and a stored timestamp 90,000,000 ms before startCheck, currentAge is 90,000,000,
   * which exceeds the limit, so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    // Stored in the field before load starts so a CANCEL arriving on the main thread can mark this
    // loader cancelled mid-load.
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      try {
        // Time taken before loading so the age is measured from when the request started, not from
        // when reading finished.
        long startCheck = System.currentTimeMillis();
        loader.load(this, filename);

        if (!loader.isCancelled() && 
            loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {

          // A negative age means a timestamp later than startCheck; it is rejected as stale unless
          // maxAgeMillis is non-positive.
          long currentAge = startCheck - loader.timestamp;

          // A non-positive max age accepts the stored playlist regardless of its age
          if (maxAgeMillis <= 0 || 
              (currentAge >= 0 && currentAge <= maxAgeMillis)) {
            playlist = new Playlist(loader, this);

            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            updateStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // Caught before IOException because FileNotFoundException is a subclass; a missing file
        // gets its own NOT_FOUND status instead of ERROR_LOADING.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();

        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (playlist);
  }

  /**
   * Keeps the in-memory copy that the broadcasts put in EXTRA_STATUS and the persisted copy the
   * static helpers read; commit writes synchronously, so the new value is stored before this
   * returns.
   */
  private void updateStatus(PlaylistStatus status)
  {
    this.status = status;
    
    storeStatus(PREF_STATUS, status);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
      String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    
    return(status);
  }
  
  static Playlist getLastPlaylist()
  {
    return(lastPlaylist);
  }

  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so both helpers
    // return true during an expansion.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING with an
   * error broadcast; the early return on success keeps that tail for failures only. The loader
   * field is replaced by one wrapping the playlist, and onDestroy leaves it running while the
   * status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      updateStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }

    updateStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  public static String getPrefix()
  {
    return(PREFIX);
  }

  /**
   * EXTRA_STATUS carries whatever updateStatus last set, so callers set the specific failure
   * status before calling this; null filename or id extras are simply omitted.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  public void onCreate()
  {
    super.onCreate();
    
    // The broadcast helpers depend on this instance, so they only work after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancellation is handled here because onHandleIntent runs one intent at a time and would not
   * see CANCEL until the current job finished. The cancelled flag is never reset, so any load or
   * expand still queued in this instance also ends as cancelled. The intent is still passed to
   * super, which queues it, and its branch in onHandleIntent does nothing.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && 
      (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * An unfinished load or expansion is cancelled when the service is destroyed, but a loader used
   * for saving is left alone so a write in progress is not marked cancelled.
   */
  public void onDestroy() {
    if ((status != PlaylistStatus.SAVING) && (loader != null) && 
      ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || 
      (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) && 
      ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || 
      (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread; every branch that starts work sets a status first, so pollers see
   * LOADING, EXPANDING or SAVING while it runs.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Checked before the null test because a cancelled load also returns null and would
          // otherwise be reported as not loaded.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            broadcastPlaylistNotLoaded(filename);
          }
        }
        else
        {
          // A null or empty filename never reaches the loader and is reported as a load error.
          updateStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        
        // Copied to a local so a concurrent setLastPlaylist cannot swap the playlist while it is
        // expanded.
        Playlist currentPlaylist = lastPlaylist;
        if (currentPlaylist != null) {
          String playlistId = currentPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so saving may still be requested; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(filename)) && 
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

          Playlist expandedPlaylist = null;

          // A cancel that arrived before expansion started skips the expander entirely.
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, currentPlaylist.id);
          } else {
            Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

              if (expander != null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.title = currentPlaylist.title;

                expander.author = currentPlaylist.author;

                expander.description = currentPlaylist.description;

                expander.artwork = currentPlaylist.artwork;

                // The expander copies the current playlist's id, name and metadata, then appends
                // tracks from four parallel string-array resources before building the new
                // playlist.
                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }

          if ((expander != null) && 
            (expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            // The order is status, then the AudioService callback, then the broadcast (which makes
            // the expanded playlist the last playlist), then the optional save of that same
            // playlist.
            updateStatus(PlaylistStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            broadcastPlaylistExpanded(expandedPlaylist);

            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          }
        } else {
          // No playlist has been loaded or set yet, so there is nothing to expand and no id to
          // report.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist was last loaded or expanded; if none exists savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }  }

  /**
   * Besides broadcasting, this is where a loaded playlist becomes lastPlaylist, making it the
   * input for later EXPAND and SAVE requests.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) { if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory("android.intent.category.DEFAULT");

      lastPlaylist = playlist;

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory("android.intent.category.DEFAULT");

      lastPlaylist = playlist;

      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Receivers read EXTRA_STATUS to tell apart the reasons a load produced nothing, such as STALE,
   * NOT_FOUND or ERROR_LOADING.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }
}
