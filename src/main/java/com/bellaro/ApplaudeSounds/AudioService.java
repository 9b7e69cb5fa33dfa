package com.bellaro.ApplaudeSounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist's tracks. */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    int startPosition;

    static void playlistLoaded(Playlist playlist) { throw new UnsupportedOperationException("Not written yet"); }

    static void playlistExpanded(Playlist playlist) { throw new UnsupportedOperationException("Not written yet"); }

    @Override
    public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("Not written yet"); }

    State getState() { throw new UnsupportedOperationException("Not written yet"); }
    Playlist getPlaylist() { throw new UnsupportedOperationException("Not written yet"); }
    void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("Not written yet"); }
    void setAutoAdvance(boolean autoAdvance) { throw new UnsupportedOperationException("Not written yet"); }
    String getNowPlayingText() { throw new UnsupportedOperationException("Not written yet"); }
    Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("Not written yet"); }
    Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("Not written yet"); }
    void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("Not written yet"); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException("Not written yet"); }
    boolean isPlaying() { throw new UnsupportedOperationException("Not written yet"); }
    boolean isPaused() { throw new UnsupportedOperationException("Not written yet"); }
    boolean isStopped() { throw new UnsupportedOperationException("Not written yet"); }
    boolean isStreaming() { throw new UnsupportedOperationException("Not written yet"); }
    boolean isTrackLoaded() { throw new UnsupportedOperationException("Not written yet"); }
    int getPosition() { throw new UnsupportedOperationException("Not written yet"); }
    int getDuration() { throw new UnsupportedOperationException("Not written yet"); }
    void seekTo(int position) { throw new UnsupportedOperationException("Not written yet"); }
    String getPlayAction() { throw new UnsupportedOperationException("Not written yet"); }
    String getPauseAction() { throw new UnsupportedOperationException("Not written yet"); }
    String getStopAction() { throw new UnsupportedOperationException("Not written yet"); }
    String getPreviousAction() { throw new UnsupportedOperationException("Not written yet"); }
    String getNextAction() { throw new UnsupportedOperationException("Not written yet"); }
}
