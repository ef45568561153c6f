package com.mivorio.dev455392.app803231;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays the screens' playlists. API skeleton: the playback issue fills the bodies.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Always 0; sent back to the screens as the player type of every state change.
     */
    int playerType;

    private Playlist playlist;

    /**
     * A playlist manager loaded a fresh saved playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager expanded a playlist; it passes the playlist as it was before expanding.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() {
        return "com.mivorio.dev455392.app803231.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev455392.app803231.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev455392.app803231.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev455392.app803231.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev455392.app803231.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return "";
    }

    public boolean hasTrack() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
}
