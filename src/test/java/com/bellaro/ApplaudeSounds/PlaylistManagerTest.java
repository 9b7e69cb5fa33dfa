/*
 * Tests Audio624163_PlaylistManager by starting it with intents through a service controller,
 * running its service looper and then the main looper, and checking the status it reports and the
 * broadcasts a local receiver records as short strings. The receiver and the static current
 * playlist are set up fresh before each test. Other tests use Playlist.FileStore and
 * Playlist.Expander directly, with a named pipe to hold a load or save part way and a local HTTP
 * server for playlist files, whose "/slow" paths wait on a latch so a cancel can be timed.
 */
package com.bellaro.ApplaudeSounds;

import static com.bellaro.ApplaudeSounds.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

/** The playlist manager's jobs as the screen starts them and takes their results; the file store and expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts; the receiver drops it and "broadcast." to
     * keep the broadcast's short name.
     */
    private static final String PM = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.";
    private static final String EXTRA = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.";
    /**
     * The bundled playlist's folder, which broadcasts carry as the playlist id.
     */
    private static final String ID = "Audio624163/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * asked is counted down when the server receives a request; answer releases requests to
     * "/slow" paths.
     */
    private final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
    private Host host;
    private ServiceController<Audio624163_PlaylistManager> pm;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() {
        host = new Host();
        // The current playlist is static, so clearing it keeps the playlist of an earlier test out
        // of this one.
        Audio624163_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each record is the short name followed by the STATUS and PLAYLIST_ID extras when
                // present, such as "PLAYLIST_LOADED Audio624163/playlist_0".
                String s = intent.getAction().substring(PM.length() + 10);
                for (String extra : new String[]{"STATUS", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + extra)) s += " " + intent.getStringExtra(EXTRA + extra);
                }
                heard.add(s);
            }
        }, filter);
        // The manager is built apart from Host's services, so its intents go through pm and settle
        // instead of host.run.
        pm = Robolectric.buildService(Audio624163_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio624163_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio624163_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio624163_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio624163_track_types);
    }

    /** Starts the manager as the system does, then waits for its worker and the broadcasts. */
    private void send(Intent intent) {
        // startCommand only queues the job; it runs when settle idles the service looper.
        pm.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    private void settle() {
        // The worker's looper runs first; the main looper then delivers the broadcasts the job
        // sent.
        shadowOf((Looper) ReflectionHelpers.getField(pm.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() {
        return Audio624163_PlaylistManager.getStatus(app);
    }

    private static Playlist sample() {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.directoryUri = ID;
        return builder.setTracks(new String[]{"applause.wav", "b.wav"}, new String[]{"Applause", "B"}, null, null).build();
    }

    private static String tracks(Playlist playlist) {
        List<String> list = new ArrayList<>();
        for (AudioItem t : playlist.tracks) list.add(t.uri + " " + t.title);
        return list.toString();
    }

    private File fifo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Opening a named pipe blocks until it has both a reader and a writer, which lets a test
        // hold the worker at its open or read; mkfifo must be available on the machine.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        return file;
    }

    /** Serves body at path on 127.0.0.1; "/slow..." answers once answer is counted down. */
    private String serve(String path, String body) throws IOException {
        if (server == null) {
            // Port 0 takes any free port, which the returned URL includes.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            asked.countDown();
            try {
                if (path.startsWith("/slow")) answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // body.length() counts chars, which equals the byte count for the ASCII bodies used
            // here.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void loadTakesASavedPlaylistAsFresh() throws Exception {
        Playlist saved = sample();
        new Playlist.FileStore(saved).save(app, "p.json");
        // A max age of 86400000 ms, one day; the file was just saved, so it loads as FRESH.
        send(load("p.json", 86400000L));
        assertEquals(FRESH, status());
        assertEquals("[PLAYLIST_LOADED " + ID + "]", heard.toString());
        assertTrue(Audio624163_PlaylistManager.getCurrentPlaylist().isSameAs(saved));
        assertEquals(tracks(saved), tracks(Audio624163_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadRulesOfAgeMissingAndUnreadableFiles() throws Exception {
        new Playlist.FileStore(sample()).save(app, "old.json");
        File old = new File(app.getFilesDir(), "old.json");
        // Setting savedTime to 1 makes the file older than any one-day limit, so it is STALE.
        Files.write(old.toPath(), new String(Files.readAllBytes(old.toPath())).replaceAll("\"savedTime\":\\d+", "\"savedTime\":1").getBytes());
        send(load("old.json", 86400000L));
        assertEquals(STALE, status());
        // With a max age of 0, the same old file loads as FRESH.
        send(load("old.json", 0L));
        assertEquals(FRESH, status());
        // A missing file gives NOT_FOUND and unparseable content ERROR_LOADING, each broadcast as
        // PLAYLIST_NOT_LOADED with its status.
        send(load("none.json", 0L));
        assertEquals(NOT_FOUND, status());
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes());
        send(load("bad.json", 0L));
        assertEquals(ERROR_LOADING, status());
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED " + ID + ", PLAYLIST_NOT_LOADED NOT_FOUND, "
                + "PLAYLIST_NOT_LOADED ERROR_LOADING]", heard.toString());
    }

    @Test
    public void expandReplacesTheCurrentPlaylistAndSavesIt() {
        Playlist playlist = sample();
        Audio624163_PlaylistManager.setCurrentPlaylist(playlist);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(playlist);
        // The intent names the four bundled resource arrays; SAVE_AFTER_EXPANDING makes the job
        // save after expanding, so both broadcasts follow.
        send(expand("e.json"));
        assertEquals(SAVED, status());
        assertEquals("[PLAYLIST_EXPANDED " + ID + ", PLAYLIST_SAVED]", heard.toString());
        Playlist expanded = Audio624163_PlaylistManager.getCurrentPlaylist();
        assertEquals("[applause.wav Applause, standing_ovation.wav Standing Ovation, polite_clapping.wav Polite Clapping, "
                + "cheering_crowd.wav Cheering Crowd]", tracks(expanded));
        assertEquals(ID, expanded.folder);
        // The player holding the playlist takes the expanded tracks.
        assertSame(expanded, player.getPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = sample();
        Audio624163_PlaylistManager.setCurrentPlaylist(playlist);
        send(intent("SAVE", "s.json"));
        assertEquals(SAVED, status());
        assertEquals("[PLAYLIST_SAVED]", heard.toString());
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(app, "s.json");
        Playlist loaded = new Playlist(store, app);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(tracks(playlist), tracks(loaded));
        // savedTime is set when saving, so it falls within the last minute.
        assertTrue(System.currentTimeMillis() - store.savedTime < 60000);
    }

    @Test
    public void withoutPlaylistOrFilenameEachJobReportsAnError() {
        // Without a current playlist, expand and save fail; with one, an empty filename fails a
        // save and a null one a load, each reported as an ERROR broadcast with its status.
        send(intent("EXPAND", "e.json"));
        assertEquals(ERROR_EXPANDING, status());
        send(intent("SAVE", "s.json"));
        assertEquals(ERROR_SAVING, status());
        Audio624163_PlaylistManager.setCurrentPlaylist(sample());
        send(intent("SAVE", ""));
        assertEquals(ERROR_SAVING, status());
        send(load(null, 0L));
        assertEquals(ERROR_LOADING, status());
        assertEquals("[ERROR ERROR_EXPANDING, ERROR ERROR_SAVING, ERROR ERROR_SAVING, ERROR ERROR_LOADING]", heard.toString());
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        new Playlist.FileStore(sample()).save(app, "p.json");
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "p.json").toPath());
        File pipe = fifo("slow.json");
        // The load's worker opens the pipe to read and blocks until the writer below opens it.
        pm.withIntent(load("slow.json", 0L)).startCommand(0, ++startId);
        // Opening the pipe returns once the worker has opened it to read.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // The cancel is sent before any data is written, and the load ends as
            // CANCELLED_LOADING with no PLAYLIST_LOADED broadcast.
            pm.withIntent(intent("CANCEL", null)).startCommand(0, ++startId);
            out.write(saved);
        }
        settle();
        assertEquals(CANCELLED_LOADING, status());
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());
    }

    @Test
    public void cancelLeavesASaveButStopsAnExpanderBetweenEntries() throws Exception {
        File pipe = fifo("s.json");
        Audio624163_PlaylistManager.setCurrentPlaylist(sample());
        pm.withIntent(intent("SAVE", "s.json")).startCommand(0, ++startId);
        // The store is set just before it opens the pipe, which waits for a reader.
        while (ReflectionHelpers.getField(pm.get(), "loader") == null) Thread.yield();
        // A cancel after the save has begun does not stop it: the reader gets the playlist JSON
        // and the status ends as SAVED.
        pm.withIntent(intent("CANCEL", null)).startCommand(0, ++startId);
        try (InputStream in = new BufferedInputStream(new FileInputStream(pipe))) {
            assertTrue(new String(in.readAllBytes()).contains("applause.wav"));
        }
        settle();
        assertEquals(SAVED, status());
        Playlist.Expander expander = new Playlist.Expander(ID, "T");
        String slow = serve("/slow.m3u", "a.mp3");
        // The worker thread expands a slow playlist file and then b.wav; the cancel comes after
        // the server has the request and before it answers, so only a.mp3 from the list, resolved
        // against the list's URL and without a title, is kept and b.wav is not added.
        Thread worker = new Thread(() -> expander.expand(new String[]{slow, "b.wav"}, null, null, new String[]{"PLAYLIST", ""}));
        worker.start();
        asked.await();
        expander.cancel();
        answer.countDown();
        worker.join();
        assertEquals("[" + slow.replace("slow.m3u", "a.mp3") + " ]", tracks(expander.build()));
    }

    @Test
    public void playlistFilesExpandIntoTheTracksTheyList() throws Exception {
        // The relative entry resolves against the list's folder and takes its EXTINF title, the
        // absolute URL stays as given and takes the list's own title "M", and the blank line is
        // skipped.
        String m3u = serve("/list/a.m3u", "#EXTM3U\n#EXTINF:3,One\none.mp3\n\nhttp://host/two.mp3\n");
        // Entries follow their numbers, not their order in the file: y.mp3 takes Title1, and
        // z.mp3, with no title of its own, takes the list's title "P".
        String pls = serve("/b.pls", "[playlist]\nFile2=z.mp3\nTitle1=Y\nFile1=y.mp3\nNumberOfEntries=2\n");
        String base = m3u.replace("/list/a.m3u", "/");
        Playlist playlist = new Playlist.Expander(ID, "T").expand(new String[]{"a.wav", m3u, pls},
                new String[]{"A", "M", "P"}, null, new String[]{"", "PLAYLIST", "playlist"}).build();
        assertEquals("[a.wav A, " + base + "list/one.mp3 One, http://host/two.mp3 M, " + base + "y.mp3 Y, " + base + "z.mp3 P]",
                tracks(playlist));
        assertEquals(ID, playlist.folder);
        // A playlist file the server does not serve leaves nothing, and build returns null.
        assertNull(new Playlist.Expander(ID, "T").expand(new String[]{base + "none.pls"}, null, null,
                new String[]{"PLAYLIST"}).build());
    }

    @Test
    public void screenTakesThePlaylistsTheManagerExpandsAndLoads() {
        ActivityController<Audio624163> screen = host.launch();
        Audio624163 a = screen.get();
        // Refresh asks the manager to expand; the screen and the service then hold the manager's
        // current playlist.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        Playlist expanded = Audio624163_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, ReflectionHelpers.getField(a, "playlist"));
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
        // The shipped track data holds no expandable entry: the screen is told it does.
        ReflectionHelpers.setField(a, "playlistExpandable", true);
        // With playlistExpandable set, stopping and restarting the screen brings it the manager's
        // newer playlist in place of the one it held.
        screen.stop();
        host.run();
        screen.restart();
        host.run();
        assertNotSame(expanded, ReflectionHelpers.getField(a, "playlist"));
        assertSame(Audio624163_PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getField(a, "playlist"));
        // With the saved file deleted, the load reports NOT_FOUND; a refresh with the current
        // playlist cleared ends in ERROR_EXPANDING and leaves startProgressWhenReady false.
        app.deleteFile("Audio624163_playlist.json");
        app.startService(Audio624163_PlaylistManager.createLoadIntent(app, "Audio624163_playlist.json"));
        host.run();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Audio624163_PlaylistManager.setCurrentPlaylist(null);
        host.run();
        assertEquals(false, ReflectionHelpers.getField(a, "startProgressWhenReady"));
        assertEquals("[PLAYLIST_EXPANDED " + ID + ", PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED " + ID
                + ", PLAYLIST_SAVED, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED " + ID
                + ", PLAYLIST_SAVED, ERROR ERROR_EXPANDING]", heard.toString());
    }
}
