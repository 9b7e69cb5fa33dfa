package com.bellaro.ApplaudeSounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer. Clients bind it with the START action, hand it
 * their playlist, start it with the play, pause, stop, next and previous actions, and follow it
 * through local broadcasts. The playlist's playerState and current index follow the player, so
 * the rows of a screen sharing the playlist show what plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.bellaro.ApplaudeSounds.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";

    /**
     * The live instance, for the playlist manager, which only has the class. Set in onCreate and
     * cleared in onDestroy.
     */
    private static volatile AudioService running;

    // Position in milliseconds the next PLAY starts its track at.
    int startPosition;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    // Where the track being prepared starts.
    private int startAt;
    private boolean autoAdvance;
    // Used while there is no playlist to carry the mode.
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    static void playlistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    static void playlistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * The manager calls on its worker thread, so the running service takes the playlist on the
     * main thread, where everything else touches it.
     */
    private static void takeOver(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service == null || newPlaylist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(newPlaylist);
            }
        });
    }

    /** Takes a new object of the playlist it holds, keeping the current track selected. */
    private void takePlaylist(Playlist newPlaylist) {
        if (playlist == null || playlist == newPlaylist || !playlist.isSameAs(newPlaylist)) return;
        if (currentItem != null) newPlaylist.setCurrentIndex(newPlaylist.tracks.indexOf(currentItem));
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) playCurrent(0);
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) playCurrent(0);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist from startPosition, or resumes it when paused on it. The play
     * button sends -1 when no row is selected: the first track in play order plays then.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index) && playlist.getCurrentIndex() == -1
                && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        if (state == State.Paused && AudioItem.isSameItem(playlist.getCurrentTrack(), currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            playCurrent(startPosition);
        }
    }

    /** Opens the playlist's current track and prepares it; onPrepared starts it. */
    private void playCurrent(int position) {
        releasePlayer();
        currentItem = playlist.getCurrentTrack();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        startAt = position;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (isStreaming()) {
                player.setDataSource(currentItem.uri);
            } else {
                // Bundled tracks sit in the assets under the playlist's folder.
                String folder = playlist.folder;
                String path = folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startAt > 0) mp.seekTo(startAt);
        mp.start();
        setState(State.Playing);
    }

    /**
     * Repeating one track plays it again; repeating all plays the next, wrapping at the end. With
     * repeat off the next plays only while auto advance is on, and playback stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        boolean advance = mode == Playlist.RepeatMode.ALL_TRACKS || autoAdvance;
        if (mode == Playlist.RepeatMode.ONE_TRACK
                || advance && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops, then reports that the current track cannot be played. */
    private void fail() {
        stop();
        // After Stopped, so the screen does not blank the message when the state arrives.
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist's rows show this service's state from now on. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /** The current track's title, or its uri when it has none; empty with no track. */
    String getNowPlayingText() {
        if (currentItem == null) return "";
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) playlist.repeatMode = mode;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** A remote file or a live stream, played from its URL rather than the assets. */
    boolean isStreaming() {
        return currentItem != null && (currentItem.isRemote() || currentItem.type.isLiveStream());
    }

    /** Prepared and not stopped, so position and duration can be read. */
    boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (!isTrackLoaded()) return;
        player.seekTo(position);
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
