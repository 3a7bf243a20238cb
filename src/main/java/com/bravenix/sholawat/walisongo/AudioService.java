package com.bravenix.sholawat.walisongo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SHELL: compiles only; the player is written under issue 4.
public class AudioService extends Service {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	public int startPosition;

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<AudioService>(this);
	}

	public String getPlayAction() { return "com.bravenix.sholawat.walisongo.audio.action.PLAY"; }
	public String getPauseAction() { return "com.bravenix.sholawat.walisongo.audio.action.PAUSE"; }
	public String getStopAction() { return "com.bravenix.sholawat.walisongo.audio.action.STOP"; }
	public String getPreviousAction() { return "com.bravenix.sholawat.walisongo.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.bravenix.sholawat.walisongo.audio.action.NEXT"; }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoResume(boolean autoResume) { }
	public State getState() { return State.Stopped; }
	public boolean isStopped() { return true; }
	public boolean isPaused() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isReady() { return false; }
	public boolean isStreaming() { return false; }
	public AudioItem getCurrentItem() { return null; }
	public String getNowPlayingText() { return ""; }
	public int getDuration() { return -1; }
	public int getCurrentPosition() { return -1; }
	public void seekTo(int position) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
