/*
 * Runs the audio track-list screen: a RecyclerView of playlist tracks above a control bar with
 * play, pause, previous, next, shuffle, repeat, a seek bar and time labels. Playback is delegated
 * to a bound AudioService, and the activity hears its state, position, title and error broadcasts
 * through LocalBroadcastManager. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by Audio568308_PlaylistManager, whose results arrive as broadcasts
 * and are merged into the service's playlist. Service binding and receiver registration happen in
 * onStart and are undone in onStop. Shuffle and repeat choices persist in shared preferences, and
 * the track-info dialog flow runs through dialog ids 3 and 2 and survives rotation through the
 * saved bundle.
 */
package com.bravenix.sholawat.walisongo;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control bar and receives TrackListAdapter's row
 * taps and row context-menu requests, so every user action funnels into onClick, onTrackClick or
 * onCreateTrackContextMenu.
 */
public class Audio568308 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackContextMenuListener {

	/**
	 * Request code for the system write-settings screen started from
	 * requestWriteSettingsPermission; onActivityResult matches on it. It is kept apart from codes
	 * 1 to 3, which onRequestPermissionsResult uses for the storage permission.
	 */
	private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

	private static boolean sIsFirstRun = true;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Background colour received in onToolbarSwatchReady and painted onto the music_controls bar.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
	 * in the bundle and compared against the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * Taken from the binder in playerConnection; null before the first connection and after
	 * onDestroy, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
	 * a second registration while one is active.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set by cacheConnection when the cache service connects and cleared on disconnect.
	 */
	private boolean cacheServiceBound;

	/**
	 * When this is null, context-menu cache actions fall back to starting AudioCacheService with
	 * an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a sync does not report into a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track-info dialog; saved on rotation and re-applied by a posted
	 * scrollTo in onPrepareDialog, reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the whole content of dialog 2. showTrackInfoDialog sets them, the
	 * bundle carries them across recreation, and onPrepareDialog hides each row whose string is
	 * null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. Set by the context-menu info item, cleared when metadata
	 * arrives, fails or is cancelled, and saved as "GettingTrackInfo" so a recreated activity can
	 * restart the fetch.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Running metadata fetch. Listener callbacks check it before showing results, so clearing it
	 * on cancel discards a late result.
	 */
	MetadataTask metadataTask;

	/**
	 * Volatile because it may be read off the main thread; isNewHtml compares against it and the
	 * bundle restores it under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * Result of Playlist.isExpandable; when true the playlist comes from the manager service, is
	 * saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once both a playlist and a bound service exist; consumed by
	 * refreshPlaylistView or onServiceConnected, whichever can act first.
	 */
	private boolean autoPlayPending;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action in the options menu; null until onCreateOptionsMenu runs and stays null when
	 * needRefresh is false, which is why spinner requests are deferred.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a spinner request made before the menu existed; saved in the bundle so it survives
	 * rotation.
	 */
	private boolean refreshProgressPending;

	/**
	 * Whether the options menu keeps its refresh action; true only for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * True while dialog 2 should be visible; both dialog dismiss paths clear it, and onCreate uses
	 * it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * Activity's playlist. After binding it may become the very same object the service holds, so
	 * index changes made here then show up in the service too.
	 */
	private Playlist playlist;

	private CacheServiceBinding cacheBinding;

	/**
	 * The view fields are looked up lazily by the setters; onStop nulls seekBar and trackTitleView
	 * so they are found again after the activity restarts.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Index of this class in the activity_000_classes array, found in onCreate; stays -1 if the
	 * class is not listed. Share text uses it to fetch the activity title as a fallback.
	 */
	int parentIndex = -1;

	/**
	 * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu group ids; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist position for the pending sound request, -1 when none; onRequestPermissionsResult
	 * reads it after the permission prompt returns.
	 */
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Starting value only; applyToolbarTheme overwrites both colours in onCreate and again when
	 * the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;

	private int inactiveColor = -536870913;

	/**
	 * serviceBound turns true in onServiceConnected; bindPending marks a bindService call already
	 * made. onStart binds only when both are false, and onStop unbinds when either is set, so a
	 * bind still in progress is also released.
	 */
	private boolean serviceBound = false;

	private boolean bindPending = false;

	/**
	 * These flags gate which context-menu entries and actions are offered; the handlers re-check
	 * them before acting.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Toggled on each blink tick to alternate the current-time label between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so its runnables run on the main thread; metadata results are
	 * posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once and
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player connection: on connect it stores the service, refreshes the bar, starts blinking if
	 * our playlist is paused, reconciles playlists and then performs any pending auto-play.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection() {

				@Override
				public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					// The binder exposes the service through serviceRef; the following checks cope
					// with get() returning null.
					Audio568308.this.audioService = (AudioService) ((AudioServiceBinder) iBinder)
							.serviceRef.get();
					Audio568308.this.serviceBound = true;
					Audio568308.this.refreshPlayerUi();
					if (Audio568308.this.audioService != null
							&& Audio568308.this.isCurrentPlaylistPlaying()
							&& Audio568308.this.audioService.getState() == AudioService.State.Paused) {
						Audio568308.this.startBlinkTimer();
					}
					// Three cases: the service has no tracks, so it takes ours; the service holds
					// the same logical playlist, so the activity adopts the service's instance and
					// rebinds the adapter so both share one current index and state; or it plays a
					// different playlist, which is left untouched.
					if (Audio568308.this.playlist != null
							&& Audio568308.this.audioService != null) {
						Playlist servicePlaylist = Audio568308.this.audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							Audio568308.this.audioService.setPlaylist(Audio568308.this.playlist);
							AudioService service = Audio568308.this.audioService;
							service.startPosition = 0;
							service.setAutoResume(false);
						} else if (Audio568308.this.playlist.isSameAs(servicePlaylist)) {
							Audio568308.this.playlist = servicePlaylist;
							AudioService service = Audio568308.this.audioService;
							service.startPosition = 0;
							service.setAutoResume(false);
							TrackListAdapter adapter =
									(TrackListAdapter) Audio568308.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
						// An explicit auto-play track wins over the plain auto-play flag; both are
						// cleared after use so a later reconnect does not replay.
						if (Audio568308.this.autoPlayTrack >= 0) {
							Audio568308.this.playTrack(Audio568308.this.autoPlayTrack);
							Audio568308.this.autoPlayTrack = -1;
							Audio568308.this.autoPlayPending = false;
						} else if (Audio568308.this.autoPlayPending) {
							Audio568308.this.playTrack(0);
							Audio568308.this.autoPlayPending = false;
						}
					}
					// Indicators are refreshed last because resolving the modes can fall back to
					// the service now that it is connected.
					Audio568308.this.updateModeIndicators();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};

	/**
	 * Cache connection: switches the cache service to the shared "audio_cache.dat" file and starts
	 * a merge of this activity's older per-activity cache file into it.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {

				@Override
				public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					Audio568308.this.cacheService = (AudioCacheService) ((AudioServiceBinder) iBinder)
							.serviceRef.get();
					Audio568308.this.cacheServiceBound = true;
					AudioCacheService cache = Audio568308.this.cacheService;
					String fileName = "audio_cache.dat";
					if (fileName.length() > 0) {
						// If no map is loaded the shared file is simply loaded. If another file is
						// current, its map is stored and a save started before the shared file is
						// loaded, so cached states are written out before being replaced; with no
						// current file the load is called with true instead.
						if (cache.cacheMap != null) {
							if (!fileName.equals(cache.currentFileName)) {
								if (cache.currentFileName == null
										|| cache.currentFileName.length() <= 0) {
									cache.loadCache(fileName, true);
								} else {
									AudioCacheService.putCacheMap(cache.currentFileName, cache.cacheMap);
									cache.startSave(cache.currentFileName);
									cache.loadCache(fileName, false);
								}
							}
						} else {
							cache.loadCache(fileName, false);
						}
					}
					cache = Audio568308.this.cacheService;
					// The per-activity file is handed to AudioCacheLoader with MERGE_AND_DELETE
					// unless the cache records it as not found or it is already the current file,
					// so the merge is not requested twice.
					String legacyFileName = "Audio568308_cache.dat";
					if (legacyFileName.length() > 0
							&& !AudioCacheService.hasNotFoundMarker(cache, legacyFileName)
							&& !legacyFileName.equals(cache.currentFileName)) {
						Intent intent =
								new Intent(cache, AudioCacheLoader.class);
						intent.putExtra("com.bravenix.sholawat.walisongo.extra.FILENAME", legacyFileName);
						intent.putExtra("com.bravenix.sholawat.walisongo.extra.MERGE_AND_DELETE",
								true);
						cache.startService(intent);
					}
				}

				// Dropping the binding state lets the context-menu actions switch to their
				// intent-based fallbacks.
				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheServiceBound = false;
					cacheBinding = null;
				}
			};

	/**
	 * Blink runnable: each tick flips the current-time label between visible and invisible.
	 * startBlinkTimer posts it when the player is paused and stopBlinkTimer ends it and leaves the
	 * label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				@Override
				public final void run() {
					if (Audio568308.this.currentTimeView != null) {
						Audio568308.this.currentTimeView.setVisibility(
								Audio568308.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
						Audio568308.this.blinkVisible = !Audio568308.this.blinkVisible;
					}
				}
			});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and current-time label.
	 * It reposts itself only while isPlaying() is true, so pausing or stopping ends the loop
	 * without an explicit cancel.
	 */
	private Runnable progressUpdater =
			new Runnable() {

				@Override
				public final void run() {
					if (Audio568308.this.audioService != null && Audio568308.this.seekBar != null) {
						int position = Audio568308.this.audioService.getCurrentPosition();
						// A position of -1 means the service has none yet, so the label falls back
						// to "0:00".
						if (position != -1) {
							Audio568308.this.seekBar.setProgress(position);
							Audio568308.this.setCurrentTimeText(TimeFormatUtils.formatTime(position));
						} else {
							Audio568308.this.seekBar.setProgress(position);
							Audio568308.this.setCurrentTimeText("0:00");
						}
						if (Audio568308.this.audioService.isPlaying()) {
							Audio568308.this.seekBar.postDelayed(Audio568308.this.progressUpdater, 1000L);
						}
					}
				}
			};

	/**
	 * Stores the request first so the asynchronous permission paths can finish it later. Without
	 * storage permission it either shows a rationale dialog or asks directly with requestCode as
	 * the permission request code, and onRequestPermissionsResult completes the job; with
	 * permission it sets the sound at once and clears the pending values.
	 */
	private void requestSetSoundPermission(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		// The storage permission is asked for while it is still missing.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Every dismissal other than the positive button throws the
								// pending request away; only the positive button asks the system,
								// reusing the stored request code so the result maps back to the
								// right sound type.
								switch (which) {
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio568308.this,
												new String[]{
														"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
				// Returning without clearing keeps pendingPosition for onRequestPermissionsResult.
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code falls
		// through, and the pending values are still cleared.
		switch (requestCode) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON, passing maxAgeMillis with it;
	 * onCreate passes a day normally and 0 while track info is being shown or restored. The answer
	 * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent =
				new Intent("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.LOAD",
						null, this, Audio568308_PlaylistManager.class);
		intent.putExtra("com.bravenix.sholawat.walisongo.PlaylistManager.extra.FILENAME",
				"Audio568308_playlist.json");
		intent.putExtra("com.bravenix.sholawat.walisongo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the fetch state, then does the dialog work through the handler so removeDialog and
	 * showDialog run on the main thread whatever thread delivered the metadata.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds it afresh for the next fetch.
					Audio568308.this.removeDialog(3);
					String shoutcastText;
					// Null or empty metadata yields just the item's title and no statistics.
					// Otherwise a song title is appended after a blank line: title "Radio One" and
					// song "Song A" give "Radio One", an empty line, then "Song A".
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						Audio568308.this.trackInfoTitle = audioItem.title;
						shoutcastText = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							Audio568308.this.trackInfoTitle =
									audioItem.title
											+ lineSeparator
											+ lineSeparator
											+ trackMetadata.getSongTitle();
						} else {
							Audio568308.this.trackInfoTitle = audioItem.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero status selects the online text; listener counts, peak,
						// maximum and bitrate follow, one per line, each through its own format
						// string.
						sb.append(
								Audio568308.this.getString(trackMetadata.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(
								Audio568308.this.getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(trackMetadata.currentListeners),
										Integer.valueOf(trackMetadata.uniqueListeners)));
						sb.append(lineSeparator);
						sb.append(
								Audio568308.this.getString(R.string.metadata_peak_listeners,
										Integer.valueOf(trackMetadata.peakListeners)));
						sb.append(lineSeparator);
						sb.append(
								Audio568308.this.getString(R.string.metadata_max_listeners,
										Integer.valueOf(trackMetadata.maxListeners)));
						sb.append(lineSeparator);
						sb.append(
								Audio568308.this.getString(R.string.metadata_bitrate,
										Integer.valueOf(trackMetadata.bitrate)));
						// A file's own title comes without server statistics.
						shoutcastText = audioItem.type.isLiveStream() ? sb.toString() : "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those rows, and
					// the scroll goes back to the top for the new content.
					Audio568308.this.trackInfoShoutcast = shoutcastText;
					Audio568308.this.trackInfoArtist = "";
					Audio568308.this.trackInfoAlbum = "";
					Audio568308.this.trackInfoYear = "";
					Audio568308.this.trackInfoDescription = audioItem.description;
					Audio568308.this.trackInfoScrollY = 0;
					Audio568308.this.showingTrackInfo = true;
					// showDialog(2) builds the dialog on first use and then runs onPrepareDialog,
					// which copies these fields into the views.
					Audio568308.this.showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; back or
	 * outside taps reach the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause appears only when playing is true and our playlist is the service's; if the service
	 * plays another playlist, the play button is shown even though audio is running. Exactly one
	 * of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				// Only one of play and pause takes space at a time.
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive, SHUFFLE tints the current icon active, and
	 * any other mode falls back to the inactive plain icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, stores it under
	 * "PLAYLIST_MODE" and toasts the message when it is non-empty. Turning shuffle on reshuffles
	 * our playlist and tries to give the service the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist playlist = this.playlist;
		boolean copyOrder = true;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				Playlist ownPlaylist = this.playlist;
				// The order is copied only when it exists and its length matches the service's
				// item count, or the service list is empty. Example: our order holds 10 entries
				// and the service has 12 items, so the service shuffles on its own instead of
				// receiving an order that would not cover its tracks.
				if (ownPlaylist == null || ownPlaylist.shuffleOrder == null
						|| (servicePlaylist.items != null
						&& servicePlaylist.items.size() != 0
						&& ownPlaylist.shuffleOrder.size() != servicePlaylist.items.size())) {
					copyOrder = false;
				}
				if (copyOrder) {
					// A new list is made so later reshuffles of either playlist do not change the
					// other's order.
					servicePlaylist.shuffleOrder = new ArrayList<>(ownPlaylist.shuffleOrder);
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
	 * plain icon active; anything else falls back to the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the playlist, updates the icon and persists it under
	 * "REPEAT_MODE", which resolveRepeatMode reads back first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Resolves the cached name to a path through the cache service before checking the file; false
	 * when the cache service is not connected or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return this.cacheService != null && path != null && path.length() > 0
				&& new File(this.cacheService.getItemPath(path)).exists();
	}

	/**
	 * True for any non-null value that differs from lastHtml, so while lastHtml is null every
	 * non-null value counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastHtml);
	}

	/**
	 * Used on devices where settings writes need the user's consent. The positive button opens the
	 * system write-settings screen for this app with REQUEST_SYSTEM_WRITE_SETTINGS;
	 * onActivityResult then resumes the stored request through requestSetSoundPermission, so both
	 * permissions are covered in turn.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								Intent intent =
										new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.bravenix.sholawat.walisongo"));
								startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
		return;
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				Playlist current = this.playlist;
				// unchanged stays true when the activity already shares the service's playlist
				// object or all ten compared fields match; any difference triggers the index
				// reconciliation below.
				boolean unchanged = true;
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.type, current.type)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.state, current.state)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					// The service only receives a playlist that is the same logical playlist as
					// its own; for a different one the method returns early so the service keeps
					// playing what it has.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// When the service's index no longer points at its current item, the new
					// playlist is searched first by equals and then by case-insensitive uri.
					// Example: the service plays "b.mp3", which now sits at position 5 of the new
					// list, so index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int k = 0; k < size; k++) {
									if (item.equals(newPlaylist.items.get(k))) {
										index = k;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = item.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int k = 0; k < size; k++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
											index = k;
											break;
										}
									}
								}
							}
						}
					}
					// An invalid index, such as -1 when the track is gone, leaves the new
					// playlist's own current index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so list rows can show playing or paused marks right
				// away.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Reached also when the service has no playlist yet, in which case it simply takes the
			// new one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no swatch colour, so the toolbar theme's text colour becomes the active
	 * colour when that theme exists. The inactive colour is derived from the active one through
	 * the theme, then play, pause, title, times, previous and next get the active colour and
	 * shuffle and repeat the inactive one until their indicators update.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeColor =
						ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor =
					ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and for ringtones a phone radio. Only then does SetRingtoneService receive the item,
	 * the playlist folder and the RingtoneManager type. Example: on a device without telephony a
	 * notification sound is still set but a ringtone shows the Wi-Fi error.
	 */
	private void setAsSound(int position, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(position)) {
				audioItem = this.playlist.getItem(position);
			}
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (audioItem.type.isLiveStream()) {
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			} else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
				Intent intent =
						new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.bravenix.sholawat.walisongo.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				intent.putExtra("com.bravenix.sholawat.walisongo.SetRingtoneService.AUDIO_FOLDER",
						this.playlist.folder);
				intent.putExtra(
						"com.bravenix.sholawat.walisongo.SetRingtoneService.RINGTONE_TYPE",
						soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Marks the track current, reads the item from the adapter, gives the service our playlist and
	 * sends its play action with TRACK_INDEX. Nothing happens until a service has been bound,
	 * because audioService is required.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		TrackListAdapter adapter =
				(TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next title update look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its display name for error toasts; any other type throws.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text can still be saved and
	 * compared.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist shell through setLastPlaylist, then asks the manager to expand
	 * it from the track resource arrays and save the result to the playlist JSON. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio568308_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio568308/playlist_0";
		playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistExpander.shuffleMode = resolveShuffleMode();
		playlistExpander.repeatMode = resolveRepeatMode();
		playlistExpander.className =
				getClass().getName();
		Audio568308_PlaylistManager.setLastPlaylist(
				playlistExpander.build());
		intent.putExtra(
				"com.bravenix.sholawat.walisongo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio568308_track_files);
		intent.putExtra(
				"com.bravenix.sholawat.walisongo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio568308_track_titles);
		intent.putExtra(
				"com.bravenix.sholawat.walisongo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio568308_track_descriptions);
		intent.putExtra(
				"com.bravenix.sholawat.walisongo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio568308_track_types);
		intent.putExtra("com.bravenix.sholawat.walisongo.PlaylistManager.extra.FILENAME",
				"Audio568308_playlist.json");
		intent.putExtra(
				"com.bravenix.sholawat.walisongo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved
	 * scroll, then handles auto-play once a service is bound.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(
						new TrackListAdapter(this, this, this,
								this.playlist));
			} else {
				TrackListAdapter adapter =
						(TrackListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			restoreListScrollPosition();
			if (this.playlist != null && this.audioService != null) {
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a paused session of this list is not restarted. An explicit track
				// index beats the plain flag.
				if (this.autoPlayTrack >= 0) {
					boolean sameAsService =
							this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| (this.audioService.isPaused() && !sameAsService)) {
						playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				} else if (this.autoPlayPending) {
					boolean sameAsService =
							this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| (this.audioService.isPaused() && !sameAsService)) {
						playTrack(0);
					}
				} else {
					// Returns before clearing autoPlayPending, but only when neither request is
					// set.
					return;
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list scroll position lives
	 * in the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.bravenix.sholawat.walisongo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. loadRepeatModePref returns OFF when the key is absent, so the
	 * playlist and service fallbacks run only when no preferences object is available.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = loadRepeatModePref();
		if (savedRepeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			AudioService service = this.audioService;
			return service != null ? service.getRepeatMode()
					: Playlist.RepeatMode.OFF;
		}
		return savedRepeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = loadShuffleModePref();
		if (savedShuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			AudioService service = this.audioService;
			return service != null ? service.getShuffleMode()
					: Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedShuffleMode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Same pattern for shuffle: the stored name or SEQUENTIAL when absent.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private void restoreListScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state and current index, in the activity's own preferences.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int firstVisible =
					this.layoutManager.findFirstCompletelyVisibleItemPosition();
			int position = firstVisible == -1 ? 0 : firstVisible;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (this.playlist != null) {
						edit.putString("playerState",
								this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Resets the seek bar and the current-time label to the start.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Despite the name, this only checks that our playlist is the one loaded in the service, so it
	 * is true while paused or stopped too.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(
				this.audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 no permission is needed to write system settings, so the answer is always
	 * yes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Missing telephony service is treated as a phone; otherwise any phone type other than NONE
	 * counts. Used to hide or refuse the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService("phone");
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The running flag prevents posting the blink runnable twice.
	 */
	private void startBlinkTimer() {
		if (this.blinkTimer != null) {
			BlinkTimer timer = this.blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu exists the spinner request is kept in refreshProgressPending; onCreateOptionsMenu
	 * starts it once the refresh item exists.
	 */
	private void startRefreshProgress() {
		// Swapping the action view for the progress layout turns the refresh icon into a spinner.
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.refreshProgressPending = false;
		} else {
			this.refreshProgressPending = true;
		}
	}

	/**
	 * Also clears the pending flag so a saved bundle does not restart the spinner after rotation.
	 */
	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.refreshProgressPending = false;
	}

	/**
	 * Rebuilds the control bar from the service. With no service or another playlist it shows a
	 * disabled, zeroed bar titled no_track; otherwise it enables seeking and, once the service is
	 * ready, loads duration, position and title and starts the one-second updater when playing.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinkTimer();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.isReady()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is only replaced when it was never set or reads no_track, so a
					// newer title from a broadcast is not overwritten.
					if (this.trackTitleView == null || this.statusText == null
							|| this.statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitleText(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String currentText = "0:00";
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentText = TimeFormatUtils.formatTime(position);
					} else {
						this.seekBar.setProgress(0);
					}
					setCurrentTimeText(currentText);
					int duration = this.audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatUtils.formatTime(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
								// Only user drags seek, and only when our playlist is loaded in
								// the service; the label still follows the drag otherwise.
								if (fromUser && Audio568308.this.audioService != null) {
									if (Audio568308.this.isCurrentPlaylistPlaying()) {
										Audio568308.this.audioService.seekTo(progress);
									}
									Audio568308.this.setCurrentTimeText(
											TimeFormatUtils.formatTime(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
						});
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager reads the playlist from setLastPlaylist, so it must be published before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.action.SAVE",
						null, this, Audio568308_PlaylistManager.class);
		intent.putExtra("com.bravenix.sholawat.walisongo.PlaylistManager.extra.FILENAME",
				"Audio568308_playlist.json");
		Audio568308_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(resolveShuffleMode());
		updateRepeatIndicator(resolveRepeatMode());
	}

	/**
	 * Needs the time label; after stopping, the label is forced visible so the blink does not
	 * leave it hidden.
	 */
	private void stopBlinkTimer() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected decodes. The ringtone entry also requires a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio568308_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names used both by the base activity and by onCreate to find parentIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared navigation helper with the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the system write-settings screen closes, the stored request is retried if writing is
	 * now allowed, which leads on to the storage check; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (!(this.pendingRequestCode == -1
						|| this.pendingPosition == -1)) {
					requestSetSoundPermission(this.pendingRequestCode, this.pendingPosition);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service our playlist and the current index; pause and stop send service
	 * actions. Previous and next drive the service when it holds our playlist, otherwise they only
	 * move the local selection and redraw rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					AudioService service = this.audioService;
					service.startPosition = 0;
					Intent intent =
							new Intent(service.getPlayAction(), null, this, service.getClass());
					intent.putExtra("com.bravenix.sholawat.walisongo.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a toast
				// confirming the new state.
				if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						return;
					default:
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						return;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						return;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action; an item id of -1 goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Info requests only store the track and open dialog 3; onPrepareDialog starts the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					this.pendingTrackItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		boolean logEvent = false;
		Intent intent = null;
		switch (groupId) {
			// Sound actions check write-settings consent first and storage permission second; each
			// path keeps the request pending until it finishes.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					if (this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem track = this.playlist.getItem(itemId);
						if (track == null) {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// Share text describes the track; if it comes out empty, a text built
							// from the activity title is used instead.
							String label = buildTrackLabel(track);
							if (label.length() == 0) {
								label =
										getString(R.string.listening_to, ActivityTitles.getTitle(
												this, this.parentIndex));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", label);
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-then-play: builds a PendingIntent that will play the track with its
			// playlist id, manager prefix, title and a PendingIntent to reload the saved playlist,
			// then queues the download with it. Fresh request codes keep each PendingIntent from
			// being matched to an earlier one.
			case 11:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.bravenix.sholawat.walisongo.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.bravenix.sholawat.walisongo.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio568308_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.bravenix.sholawat.walisongo.extra.TITLE", title);
						}
						Intent loadIntent = Audio568308_PlaylistManager.createLoadIntent(this,
								"Audio568308_playlist.json");
						playIntent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (playPendingIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.bravenix.sholawat.walisongo.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: called directly on the cache service when connected, otherwise sent
			// as a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (this.cacheService == null) {
							intent = new Intent("com.bravenix.sholawat.walisongo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI",
									track.uri);
							intent.putExtra("com.bravenix.sholawat.walisongo.extra.AUTOPLAY",
									false);
							startService(intent);
						} else {
							this.cacheService.download(track.uri);
						}
					}
				}
				break;
			// Cancel applies only to queued or downloading items; the cancel intent carries the
			// uri, the current time and the cache file name so FileDownloader can match the job.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						AudioCacheService service = this.cacheService;
						String uri = track.uri;
						if (service.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.State state = service.cacheMap.getState(uri);
							if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
								Intent cancelIntent = new Intent(
										"com.bravenix.sholawat.walisongo.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(),
										FileDownloader.class);
								cancelIntent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI",
										uri);
								cancelIntent.putExtra("com.bravenix.sholawat.walisongo.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.bravenix.sholawat.walisongo.extra.AUDIO_CACHE_FILENAME",
										service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			// Groups 14 and 15 both play the selected track.
			case 14:
			case 15:
				playTrack(itemId);
				logEvent = true;
				break;
			// Pause and stop act only when the selected row is the current track of the service's
			// playlist, and they disable auto-resume first.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			// Restart: for the playing track it seeks to 0, and in any case the cached playback
			// position is reset to 0 when the cache service is available, then rows are redrawn.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly or through a DELETE intent when the cache service
			// is not connected.
			case 19:
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null) {
						if (this.cacheService == null) {
							intent = new Intent("com.bravenix.sholawat.walisongo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bravenix.sholawat.walisongo.extra.FROM_URI",
									track.uri);
							startService(intent);
						} else {
							this.cacheService.deleteCache(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Sets up the screen: inflates the control bar, wires buttons and the list, finds parentIndex,
	 * restores saved state, reads auto-play, then gets a playlist. If the manager is idle, an
	 * expandable playlist is requested from its saved file and a fixed one is built from resource
	 * arrays; if the manager is already busy, the result broadcast will deliver it.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio568308_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Example: a listed name "Audio568308" matches when the package prefix plus that name
		// equals this class's name, giving its index.
		if (this.parentIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int k = 0; k < classNames.length; k++) {
				if (name.equals(prefix + classNames[k])) {
					index = k;
					break;
				}
			}
			this.parentIndex = index;
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts as restoring track info, which makes the playlist
			// load pass a max age of 0.
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}
			this.refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		if (!Audio568308_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Example: a fresh start passes DateUtils.DAY_IN_MILLIS; recreation with the info
				// dialog open or a fetch pending passes 0.
				loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio568308/playlist_0";
				playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
				Resources resources = getResources();
				playlistExpander.setTracks(resources.getStringArray(R.array.Audio568308_track_files),
						resources.getStringArray(R.array.Audio568308_track_titles),
						resources.getStringArray(R.array.Audio568308_track_descriptions),
						resources.getStringArray(R.array.Audio568308_track_types));
				playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistExpander.shuffleMode = resolveShuffleMode();
				playlistExpander.repeatMode = resolveRepeatMode();
				playlistExpander.className = getClass().getName();
				this.playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				// Only a fresh start must work the flags out here; a recreation already restored
				// them from the bundle.
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
			}
			// An expansion already in progress gets its spinner back.
			if (Audio568308_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Volume keys change playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			// Rotation at creation is recorded in lastRotation.
			this.lastRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track-info alert, whose OK and cancel both clear showingTrackInfo so a later
	 * recreation does not reopen it. Dialog 3 is the indeterminate fetch progress, whose cancel
	 * stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Audio568308.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio568308.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only acts while a fetch runs; clearing metadataTask also makes late
						// listener results be ignored.
						if (Audio568308.this.metadataTask != null) {
							Audio568308.this.metadataTask.cancel(true);
							Audio568308.this.metadataTask = null;
							Audio568308.this.pendingTrackItem = null;
							Audio568308.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is forced onto the action bar with its icon or removed. The refresh action exists only
	 * when needRefresh is set, and a deferred spinner request is honoured as soon as the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressPending) {
				startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for actions fully handled here; otherwise the superclass gets the item too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		int itemId = menuItem.getItemId();
		if (itemId == R.id.goto_current_track) {
			// Scrolls to the current index only when our playlist is in the service and it has a
			// current item.
			if (isCurrentPlaylistPlaying() && this.audioService.getCurrentItem() != null) {
				this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// List state is saved before expanding so the scroll position can be restored when the
			// new list arrives.
			handled = true;
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			// Shuffle items report unhandled, so after the mode changes the item still goes on to
			// the superclass.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat items need a playlist; without one they pass to the superclass.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
		} else if (itemId == R.id.share) {
			String text = "";
			if (this.audioService != null && this.audioService.isReady()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (!(nowPlaying == null
						|| nowPlaying.length() <= 0
						|| nowPlaying.equals(getString(
						R.string.no_track)))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (!(this.playlist == null
					|| this.playlist.getCurrentIndex() == -1)) {
				text = buildTrackLabel(this.playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text =
						getString(R.string.listening_to, ActivityTitles.getTitle(
								this,
								this.parentIndex));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			startActivity(intent);
			handled = true;
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here stores the scroll and player state whenever the screen leaves the
		// foreground.
		saveListState();
		this.configRetained = false;
	}

	/**
	 * Fills dialog 2 or starts the fetch for dialog 3 each time one is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each of artist, album, year, statistics and description shows heading, divider and
			// text when non-empty and hides all three otherwise; a missing title shows the
			// no-title text.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(this.trackInfoTitle);
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the dialog's views are
							// laid out.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio568308.this.trackInfoScrollY);
								}
							});
						}
						// The early returns skip the hiding code that follows, which only applies
						// when the description is empty.
						return;
					}
					return;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch remote metadata when their uri is new and otherwise show empty
			// metadata right away; assets are read from a file descriptor, and other items are
			// fetched remotely by uri.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						RemoteMetadataListener remoteListener =
								new RemoteMetadataListener() {

									@Override
									public final void onMetadataLoaded(final TrackMetadata metadata) {
										// A null task means the fetch was cancelled, so the result
										// is dropped.
										if (Audio568308.this.metadataTask != null) {
											Audio568308.this.showTrackInfoDialog(item, metadata);
										}
									}
								};
						MetadataFetchTask fetchTask = new MetadataFetchTask(remoteListener);
						this.metadataTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfoDialog(item, TrackMetadata.empty());
					return;
				}
				this.pendingTrackItem = item;
				LocalMetadataListener localListener =
						new LocalMetadataListener() {

							@Override
							public final void onError(String message) {
								// On error the fetch state is cleared and the progress dialog
								// removed through the handler, with no info dialog shown.
								Audio568308.this.metadataTask = null;
								Audio568308.this.pendingTrackItem = null;
								if (Audio568308.this.handler != null) {
									Audio568308.this.handler.post(new Runnable() {

										@Override
										public final void run() {
											Audio568308.this.removeDialog(3);
										}
									});
								}
							}

							@Override
							public final void onMetadataLoaded(TrackMetadata metadata) {
								Audio568308.this.metadataTask = null;
								Audio568308.this.showTrackInfoDialog(item, metadata);
							}
						};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(localListener);
					this.metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist.folder;
						// Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {

								@Override
								public final void run() {
									Audio568308.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(localListener);
				this.metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, such as after the fetch already finished, the progress dialog
			// is simply closed.
			if (this.handler != null) {
				this.handler.post(new Runnable() {

					@Override
					public final void run() {
						Audio568308.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu items matching the resolved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (resolveRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted storage permission finishes the stored request for its sound type. The pending
	 * values are cleared whatever the outcome, so a denial drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's last
	 * status: EXPANDED re-expands from resources and SAVED reloads the file with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio568308_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read only while it shows; every other field is written each time so
	 * onCreate can restore the track info, spinner and refresh state.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY =
						scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService with the START action unless a binding exists or is pending, registers
	 * the service, ringtone and playlist receivers once each, then redraws the bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getStreamType(this);
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			Intent intent =
					new Intent("com.bravenix.sholawat.walisongo.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.bravenix.sholawat.walisongo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bravenix.sholawat.walisongo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bravenix.sholawat.walisongo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bravenix.sholawat.walisongo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bravenix.sholawat.walisongo.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.bravenix.sholawat.walisongo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.bravenix.sholawat.walisongo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases the binding, all three receivers and the cached views. unbindService runs only when
	 * a bind was made, since unbinding an unbound connection throws.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable
				&& !Audio568308_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.bindPending) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A background colour of -1 keeps the current bar background; the foreground colour always
	 * re-themes the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout linearLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share line. Example: title "Song", artist "Art", no album, year "1999" gives
	 * "Song (Art, 1999)"; album "Alb" with year and no artist gives "Song (Alb, 1999)"; URL items
	 * get their uri appended. Without a title the uri, or an empty string, is used.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label;
		boolean hasYear = false;
		if (audioItem == null || audioItem.title == null || audioItem.title.length() <= 0) {
			label = "";
			if (audioItem != null) {
				String uri = audioItem.uri;
				if (!(uri == null || uri.length() <= 0)) {
					label = audioItem.uri;
				}
			}
		} else {
			label = audioItem.title;
			boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
			boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
			if (audioItem.year != null && audioItem.year.length() > 0) {
				hasYear = true;
			}
			if (hasArtist || hasAlbum || hasYear) {
				String details = label + " (";
				if (hasArtist) {
					details = details + audioItem.artist;
					if (hasAlbum) {
						details = details + ", " + audioItem.album;
					}
					if (hasYear) {
						details = details + ", " + audioItem.year;
					}
				} else if (!hasAlbum) {
					if (hasYear) {
						details = details + audioItem.year;
					}
				} else {
					details = details + audioItem.album;
					if (hasYear) {
						details = details + ", " + audioItem.year;
					}
				}
				label = details + ")";
			}
			if (audioItem.isUrl()) {
				label = (label.length() > 0 ? label + " " : label) + audioItem.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Receives the outcome broadcasts that SetRingtoneService sends, registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bravenix.sholawat.walisongo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bravenix.sholawat.walisongo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's last playlist
	 * with the resolved modes and sync it into the service; LOADED also saves and redraws the bar.
	 * NOT_LOADED falls back to expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Since && binds tighter, this reads: no service, or a service holding a different
				// non-null playlist. In either case the service is not handed the new list, so
				// playback of another list is not replaced.
				if (Audio568308.this.audioService == null
						|| Audio568308.this.audioService.getPlaylist() != null
						&& !Audio568308.this.audioService.getPlaylist().isSameAs(Audio568308.this.playlist)) {
					updateService = false;
				}
				// Modes are resolved before the swap, while they can still fall back to the old
				// playlist.
				Playlist.RepeatMode repeatMode = Audio568308.this.resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio568308.this.resolveShuffleMode();
				Playlist loaded = Audio568308_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					Audio568308.this.playlist = loaded;
					Audio568308.this.playlist.repeatMode = repeatMode;
					Audio568308.this.playlist.shuffleMode = shuffleMode;
					Audio568308.this.syncServicePlaylist(Audio568308.this.playlist);
					Audio568308.this.refreshPlaylistView();
					Audio568308.this.updateModeIndicators();
					Audio568308.this.savePlaylist();
					if (updateService) {
						Audio568308.this.audioService.setPlaylist(Audio568308.this.playlist);
						Audio568308.this.audioService.startPosition = 0;
					}
					Audio568308.this.refreshPlayerUi();
					if (Audio568308.this.audioService != null && Audio568308.this.isCurrentPlaylistPlaying()
							&& Audio568308.this.audioService.getState() == AudioService.State.Paused) {
						Audio568308.this.startBlinkTimer();
					}
				}
				return;
			}
			if ("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio568308.this.expandPlaylist();
				return;
			}
			if ("com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio568308.this.audioService == null
						|| Audio568308.this.audioService.getPlaylist() != null
						&& !Audio568308.this.audioService.getPlaylist().isSameAs(Audio568308.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio568308.this.resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio568308.this.resolveShuffleMode();
				Playlist expanded = Audio568308_PlaylistManager.getLastPlaylist();
				if (expanded != null) {
					Audio568308.this.playlist = expanded;
					Audio568308.this.playlist.repeatMode = repeatMode;
					Audio568308.this.playlist.shuffleMode = shuffleMode;
					Audio568308.this.syncServicePlaylist(Audio568308.this.playlist);
					Audio568308.this.refreshPlaylistView();
					Audio568308.this.updateModeIndicators();
					if (updateService) {
						Audio568308.this.audioService.setPlaylist(Audio568308.this.playlist);
						Audio568308.this.audioService.startPosition = 0;
					}
				}
				Audio568308.this.stopRefreshProgress();
				return;
			}
			if (!"com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bravenix.sholawat.walisongo.Audio568308.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.bravenix.sholawat.walisongo.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							Audio568308.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the bar from service broadcasts, but only while our playlist is the one in the
	 * service. Preparing shows the new title, Stopped clears progress and title, Playing redraws
	 * the bar, Paused starts blinking, and the rows are redrawn after any state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.bravenix.sholawat.walisongo.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.STATE");
				intent.getIntExtra("com.bravenix.sholawat.walisongo.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						// The title is blanked only when it shows a real track title, not
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinkTimer();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinkTimer();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.bravenix.sholawat.walisongo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.bravenix.sholawat.walisongo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatUtils.formatTime(position));
				}
				return;
			}
			if ("com.bravenix.sholawat.walisongo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; a real title arriving while the service is stopped
				// is blanked instead, unless the title already reads no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
				return;
			}
			if (!"com.bravenix.sholawat.walisongo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bravenix.sholawat.walisongo.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message when it sends one.
				String message = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services the task reads from its background thread.
		 */
		Audio568308 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only storage counts as available because cached files only need to be read.
				boolean storageAvailable = "mounted".equals(externalStorageState)
						|| "mounted_ro".equals(externalStorageState);
				boolean downloadAllowed = NetworkPolicy.canDownload();
				if (activity.audioService != null) {
					// With a service, the current item is known only when it plays our playlist;
					// otherwise an empty item stands in, so no row counts as current.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isCurrentTrack;
						// Uris are normalized and compared case-insensitively to decide whether
						// this row is the track in the player.
						if (currentItem != null && track.uri != null && currentItem.uri != null) {
							isCurrentTrack = AudioItem.normalizeUri(track.uri)
									.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						} else {
							isCurrentTrack = false;
						}
						// Fixes disagreement with the disk: a cached item whose file is gone
						// becomes uncached, and a DOWNLOADED item is marked cached if its file
						// exists or reset to NONE if not.
						if (activity.cacheService.isItemReady(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemCached(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemCached(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.State.NONE);
								}
								changed = true;
							}
							CacheItem.State itemState = cacheItem.state;
							// Queued items start downloading when network policy allows and the
							// track is a downloadable non-live file; a PLAYING or STREAMING mark
							// on any track other than the current one becomes STOPPED.
							if (downloadAllowed && itemState == CacheItem.State.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.cacheService.download(track.uri);
								}
							} else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
								activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
								changed = true;
							}
						}
						// The current track's mark follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; in any other state the mark is left as it
						// is.
						if (isCurrentPlaylist && isCurrentTrack) {
							CacheItem.State newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.State.STREAMING;
								} else {
									newState = CacheItem.State.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.State.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setItemState(uri, newState);
							changed = true;
						}
					}
				} else {
					// Without a bound service only the file checks run, and no play states are
					// changed.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (activity.cacheService.isItemReady(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemCached(uri, false);
							} else {
								if (cacheItem.state != CacheItem.State.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemCached(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.State.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any state changed and rows need redrawing.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
