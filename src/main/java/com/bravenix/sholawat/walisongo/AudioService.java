package com.bravenix.sholawat.walisongo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and tells the screen what it does through
 * local broadcasts; the screen starts it with the actions below and binds it to read its state.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Lets any thread post work to the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// The running service, so the playlist manager's static calls can reach it.
	private static AudioService instance;

	/**
	 * Milliseconds to seek to once a track has prepared. It applies to every track played, not
	 * just the first.
	 */
	public int startPosition;

	private Playlist playlist;

	private MediaPlayer player;

	/**
	 * Only a prepared player answers duration and position. Every release resets this.
	 */
	private boolean prepared;

	private State state = State.Stopped;

	private AudioItem currentItem;

	private String nowPlayingText = "";

	private int playerType;

	// A PLAY for a playlist not held yet waits here until the playlist manager has loaded it.
	private String pendingPlaylistId;

	private int pendingTrackIndex = -1;

	/**
	 * Runs on the playlist manager's worker thread, so the playlist is handed over on the main
	 * thread, where the player lives.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				AudioService service = AudioService.instance;
				// A playlist other than the one awaited is ignored, as is any that arrives after
				// the service is gone.
				if (service != null && service.pendingPlaylistId != null
						&& service.pendingPlaylistId.equals(playlist.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					// Plays the index the PLAY asked for. An invalid index plays nothing.
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * The manager hands over the playlist as it was before expanding, without its tracks, so there
	 * is nothing here to play; the screen passes the expanded one on with setPlaylist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioService.instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points here, so a newer instance's registration is kept.
		if (AudioService.instance == this) {
			AudioService.instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// Remembered and sent with every later state broadcast.
			this.playerType = intent.getIntExtra("com.bravenix.sholawat.walisongo.extra.PLAYER_TYPE", 0);
			// Without TRACK_INDEX the playlist's current track plays, or index 0 when no playlist
			// is held.
			int index = intent.getIntExtra("com.bravenix.sholawat.walisongo.extra.TRACK_INDEX",
					this.playlist != null ? this.playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra("com.bravenix.sholawat.walisongo.extra.PLAYLIST_ID");
			if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
				// Another screen's playlist: the manager loads it and onPlaylistLoaded plays it.
				this.pendingPlaylistId = playlistId;
				this.pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(
						"com.bravenix.sholawat.walisongo.extra.PLAYLIST_LOAD_INTENT");
				// With no load intent, the PLAY stays pending until a load brings that playlist.
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// A cancelled intent means no load will come, so nothing waits for it.
						this.pendingPlaylistId = null;
					}
				}
			} else if (this.state == State.Paused && this.playlist != null
					&& AudioItem.isSame(this.currentItem, this.playlist.getItem(index))) {
				// Play on the paused track resumes it where it stopped.
				this.player.start();
				setState(State.Playing);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// Pause acts only while playing, so a preparing track goes on to start.
			if (this.state == State.Playing) {
				this.player.pause();
				setState(State.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
			if (this.playlist != null) {
				int index = getNextAction().equals(action)
						? this.playlist.next(Playlist.AdvanceType.MANUAL) : this.playlist.previous();
				// While nothing plays only the current track moves; the state tells the screen to
				// redraw its list.
				if (this.state == State.Stopped) {
					setState(State.Stopped);
				} else {
					play(index);
				}
			}
		}
		// After being killed, the service is not recreated. A later PLAY starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * An index of -1 (no track there) leaves the player as it is.
	 */
	private void play(int index) {
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			return;
		}
		// Each track gets a new player, and the old one is released first.
		releasePlayer();
		this.playlist.setCurrentIndex(index);
		this.currentItem = this.playlist.getItem(index);
		this.nowPlayingText = this.currentItem.title;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (this.currentItem.isAsset()) {
				String folder = this.playlist.folder;
				// Assets sit under the playlist folder when one is set, e.g. "a/b.mp3".
				String path = folder != null && !"".equals(folder)
						? folder + "/" + this.currentItem.uri : this.currentItem.uri;
				// openFd needs the asset stored uncompressed. Otherwise it throws IOException and
				// the track fails.
				AssetFileDescriptor fd = getAssets().openFd(path);
				this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player no longer needs this descriptor once setDataSource has returned.
				fd.close();
			} else {
				this.player.setDataSource(this.currentItem.uri);
			}
			// Preparation runs in the background, and onPrepared starts playback, so a network
			// track does not block the main thread.
			this.player.prepareAsync();
		} catch (IOException e) {
			fail();
			return;
		}
		setState(State.Preparing);
		Intent textIntent = newBroadcast("com.bravenix.sholawat.walisongo.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.bravenix.sholawat.walisongo.extra.NOW_PLAYING_TEXT", this.nowPlayingText);
		send(textIntent);
		send(newBroadcast("com.bravenix.sholawat.walisongo.broadcast.TRACK_CHANGED"));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.prepared = true;
		// A position of zero or less plays from the beginning.
		if (this.startPosition > 0) {
			mediaPlayer.seekTo(this.startPosition);
		}
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist's repeat and shuffle modes pick the next track; -1 means the list is done.
		int index = this.playlist != null ? this.playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (index == -1) {
			stop();
		} else {
			play(index);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Handled, so the player does not also report completion.
		return true;
	}

	/**
	 * Stopped goes out before the error, since the screen blanks the title on Stopped and then
	 * shows the message in its place.
	 */
	private void fail() {
		releasePlayer();
		setState(State.Stopped);
		Intent intent = newBroadcast("com.bravenix.sholawat.walisongo.broadcast.ERROR");
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.ERROR_MESSAGE",
				getString(R.string.error_unable_to_play, this.nowPlayingText));
		send(intent);
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// Cleared even when no player exists, so isReady is false after every release.
		this.prepared = false;
	}

	private void setState(State state) {
		this.state = state;
		if (this.playlist != null) {
			// Mirrored into the playlist, so whoever holds it can read the state too.
			this.playlist.playerState = state;
		}
		Intent intent = newBroadcast("com.bravenix.sholawat.walisongo.broadcast.STATE_CHANGED");
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.STATE", state.name());
		intent.putExtra("com.bravenix.sholawat.walisongo.extra.PLAYER_TYPE", this.playerType);
		send(intent);
	}

	// The screen's filter asks for the default category.
	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory("android.intent.category.DEFAULT");
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public String getPlayAction() {
		return "com.bravenix.sholawat.walisongo.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.bravenix.sholawat.walisongo.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.bravenix.sholawat.walisongo.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.bravenix.sholawat.walisongo.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.bravenix.sholawat.walisongo.audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Each track starts at startPosition; no position is kept per track to resume from.
	 */
	public void setAutoResume(boolean autoResume) {
	}

	public State getState() {
		return this.state;
	}

	public boolean isStopped() {
		return this.state == State.Stopped;
	}

	public boolean isPaused() {
		return this.state == State.Paused;
	}

	public boolean isPlaying() {
		return this.state == State.Playing;
	}

	public boolean isReady() {
		return this.prepared;
	}

	public boolean isStreaming() {
		return this.currentItem != null && this.currentItem.isUrl();
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public String getNowPlayingText() {
		return this.nowPlayingText;
	}

	// -1 while no prepared player can tell.
	public int getDuration() {
		return this.prepared ? this.player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// A seek before preparation is dropped, and no POSITION_CHANGED goes out.
		if (this.prepared) {
			this.player.seekTo(position);
			Intent intent = newBroadcast("com.bravenix.sholawat.walisongo.broadcast.POSITION_CHANGED");
			intent.putExtra("com.bravenix.sholawat.walisongo.extra.SEEK_POSITION", position);
			send(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, the modes read as OFF and SEQUENTIAL, and setting the repeat mode
		// does nothing.
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
