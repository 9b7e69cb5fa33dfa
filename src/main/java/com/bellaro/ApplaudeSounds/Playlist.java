package com.bellaro.ApplaudeSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        JSONObject json = store.json;
        id = FileStore.string(json, "id");
        title = FileStore.string(json, "title");
        author = FileStore.string(json, "author");
        created = FileStore.string(json, "created");
        description = FileStore.string(json, "description");
        modified = FileStore.string(json, "modified");
        directoryUri = FileStore.string(json, "directoryUri");
        folder = FileStore.string(json, "folder");
        contextName = FileStore.string(json, "contextName");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        countingPolicy = CountingPolicy.valueOf(json.optString("countingPolicy"));
        JSONArray items = json.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            AudioItem track = new AudioItem(FileStore.string(item, "uri"), FileStore.string(item, "title"),
                    FileStore.string(item, "description"), AudioItem.Type.valueOf(item.optString("type")));
            track.album = FileStore.string(item, "album");
            track.artist = FileStore.string(item, "artist");
            track.author = FileStore.string(item, "author");
            tracks.add(track);
        }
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

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files. A load
     * whose state is set to CANCELLED stops before the playlist is read; a save runs to its end.
     */
    public static class FileStore {

        public enum State { STARTED, RUNNING, CANCELLED, FAILED }

        volatile State state = State.STARTED;
        long savedTime;
        private Playlist playlist;
        /** What load read, for Playlist(FileStore, Context) to build the playlist from. */
        private JSONObject json;

        FileStore() {
        }

        FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is not a playlist. */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1; ) text.append(buffer, 0, n);
            }
            if (isCancelled()) return;
            try {
                json = new JSONObject(text.toString());
                savedTime = json.getLong("savedTime");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            }
        }

        /** Writes the playlist with the time of saving; a CANCELLED state does not stop it. */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                savedTime = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("uri", track.uri).put("title", track.title)
                            .put("description", track.description).put("album", track.album)
                            .put("artist", track.artist).put("author", track.author).put("type", track.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("created", playlist.created)
                        .put("description", playlist.description).put("modified", playlist.modified)
                        .put("directoryUri", playlist.directoryUri).put("folder", playlist.folder)
                        .put("contextName", playlist.contextName).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("countingPolicy", playlist.countingPolicy.name())
                        .put("savedTime", savedTime).put("tracks", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A string field, null when it was saved as null (put leaves such a key out). */
        static String string(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Expands track arrays into a new playlist with the given id, which is also its folder as in
     * Builder.build. Each entry is one track, except a PLAYLIST entry: the .m3u or .pls file it
     * names, bundled beside the tracks or at a URL, becomes the tracks it lists.
     */
    public static class Expander {

        public enum State { STARTED, RUNNING }

        /** A .pls line: FileN= or TitleN= with its value. */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

        volatile State state = State.STARTED;
        String author;
        String created;
        String description;
        String modified;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private boolean failed;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Stops between entries once cancelled; a playlist file that cannot be read fails the expansion. */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem entry = new AudioItem(files[i], Builder.at(titles, i), Builder.at(descriptions, i),
                        AudioItem.Type.of(Builder.at(types, i)));
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    tracks.add(entry);
                    continue;
                }
                try (InputStream in = open(entry)) {
                    addListed(entry, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                    return this;
                }
            }
            return this;
        }

        /**
         * A URL is fetched; a bundled file is read through the class loader, which serves the
         * app package's entries (its assets among them), since the expander is given no context.
         */
        private InputStream open(AudioItem entry) throws IOException {
            if (entry.isRemote()) return new URL(entry.uri).openStream();
            String path = "/assets/" + id + "/" + entry.uri;
            InputStream in = Playlist.class.getResourceAsStream(path);
            if (in == null) throw new FileNotFoundException(path);
            return in;
        }

        /**
         * Adds the tracks of a .pls (FileN and TitleN) or .m3u (one uri a line, titled by #EXTINF)
         * file. A relative uri in a file at a URL is taken relative to that URL; in a bundled file,
         * relative to the folder, as the arrays' uris are. An untitled track takes the entry's title.
         */
        private void addListed(AudioItem entry, BufferedReader reader) throws IOException {
            boolean pls = entry.uri.toLowerCase(Locale.US).endsWith(".pls");
            Map<Integer, String[]> numbered = new TreeMap<>();
            String trackTitle = null;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                Matcher m = PLS_LINE.matcher(line);
                if (pls && m.matches()) {
                    String[] uriAndTitle = numbered.computeIfAbsent(Integer.valueOf(m.group(2)), n -> new String[2]);
                    uriAndTitle[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
                } else if (!pls && line.startsWith("#EXTINF:")) {
                    trackTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    addTrack(entry, line, trackTitle);
                    trackTitle = null;
                }
            }
            for (String[] uriAndTitle : numbered.values()) {
                if (uriAndTitle[0] != null) addTrack(entry, uriAndTitle[0], uriAndTitle[1]);
            }
        }

        private void addTrack(AudioItem entry, String uri, String trackTitle) throws IOException {
            String resolved = entry.isRemote() ? new URL(new URL(entry.uri), uri).toString() : uri;
            tracks.add(new AudioItem(resolved, trackTitle != null ? trackTitle : entry.title, entry.description,
                    AudioItem.Type.FILE));
        }

        /** The expanded playlist, or null when a playlist file could not be read. */
        Playlist build() {
            if (failed) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.directoryUri = id;
            playlist.folder = id;
            playlist.title = title;
            playlist.author = author;
            playlist.created = created;
            playlist.description = description;
            playlist.modified = modified;
            playlist.tracks = new ArrayList<>(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
