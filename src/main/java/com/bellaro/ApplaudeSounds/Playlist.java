package com.bellaro.ApplaudeSounds;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle order and the play modes. The
 * screen and AudioService share one object when they show the same playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CountingPolicy { AUTOMATIC }

    /** MANUAL moves wrap around the ends; AUTOMATIC ones wrap only when repeating all tracks. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static Random random;

    String id;
    String title;
    String author;
    String created;
    String description;
    String modified;
    String directoryUri;
    String folder;
    String contextName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    CountingPolicy countingPolicy = CountingPolicy.AUTOMATIC;
    List<AudioItem> tracks = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a file store has loaded. */
    Playlist(FileStore store, Context context) {
        throw new UnsupportedOperationException("Not written yet");
    }

    /**
     * Whether the calling screen's track data holds an entry that expands into more tracks (its
     * "<screen class>_track_types" array names a playlist file).
     */
    static boolean isExpandable(Context context) {
        int typesId = context.getResources().getIdentifier(
                context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (typesId == 0) return false;
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.Type.of(type) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /** Prepares the random source that shuffle draws from. */
    static void prepare() {
        if (random == null) random = new Random();
    }

    public int size() {
        return tracks.size();
    }

    /** The same playlist: the same id, whatever object describes it. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtil.equals(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Draws a new shuffle order over all tracks. */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** The order tracks are played in: the shuffle order while shuffling, else the list order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. Returns false, leaving the selection, at the end of
     * an automatic advance that does not repeat all tracks, or when there are no tracks.
     */
    public boolean next(AdvanceMode mode) {
        return move(1, mode);
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    public boolean previous() {
        return move(-1, AdvanceMode.MANUAL);
    }

    private boolean move(int step, AdvanceMode mode) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) return false;
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            position = step > 0 ? 0 : order.size() - 1;
        } else {
            position += step;
            if (position < 0 || position >= order.size()) {
                if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) return false;
                position = (position + order.size()) % order.size();
            }
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds a playlist from the screen's parallel track arrays. */
    public static class Builder {

        public enum FileListMode { RESOURCE_ARRAYS }

        String directoryUri;
        FileListMode fileListMode = FileListMode.RESOURCE_ARRAYS;
        CountingPolicy countingPolicy = CountingPolicy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String contextName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Each index of the four arrays is one track; a missing title, description or type is empty. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.of(at(types, i))));
            }
            return this;
        }

        static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = directoryUri;
            playlist.directoryUri = directoryUri;
            playlist.folder = directoryUri;
            playlist.countingPolicy = countingPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.contextName = contextName;
            playlist.tracks = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /** Saves a playlist to, and loads one from, a file in the app's private files. */
    public static class FileStore {

        public enum State { STARTED, RUNNING, CANCELLED, FAILED }

        volatile State state = State.STARTED;
        long savedTime;

        FileStore() {
        }

        FileStore(Playlist playlist) {
        }

        void load(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("Not written yet");
        }

        void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("Not written yet");
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Expands track arrays, playlist files among them, into a new playlist. */
    public static class Expander {

        public enum State { STARTED, RUNNING }

        volatile State state = State.STARTED;
        String author;
        String created;
        String description;
        String modified;

        Expander(String id, String title) {
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            throw new UnsupportedOperationException("Not written yet");
        }

        Playlist build() {
            throw new UnsupportedOperationException("Not written yet");
        }

        void cancel() {
            throw new UnsupportedOperationException("Not written yet");
        }

        boolean isCancelled() {
            throw new UnsupportedOperationException("Not written yet");
        }
    }
}
