/*
 * Robolectric tests that drive AudioCacheService, FileDownloader and AudioService through the
 * Audio624163 screen's context menu, with a local HttpServer answering every path with 20000 zero
 * bytes. A receiver on the local broadcast manager logs each cache or downloader broadcast into
 * events, as its status extra or shortened action. It also keeps the progress maximum of the
 * download notification and records every started service. Tests compare those logs with the cache
 * map's statuses and the files on disk. setUp clears the static cacheMaps so maps held by an
 * earlier test are dropped, and select needs screen to have run first.
 */
package com.bellaro.ApplaudeSounds;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache through the screen: downloads from a local HTTP server, cancel, delete, files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of every action and extra name the services and the receiver use.
     */
    private static final String P = "com.bellaro.ApplaudeSounds.";
    /**
     * All zeros; slow paths send it 1000 times, so they announce 20,000,000 bytes.
     */
    private static final byte[] BODY = new byte[20000];
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    /**
     * The receiver appends the full list of started services on every broadcast, so it holds many
     * duplicates and is only checked with contains.
     */
    private final List<String> started = new ArrayList<>();
    private int progressMax;
    private HttpServer server;
    private ActivityController<Audio624163> controller;
    private Audio624163 screen;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        online(true);
        // Any path is audio; "page" is HTML, "missing" is 404, "slow" trickles until dropped.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.contains("slow");
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // The length is sent up front, which is why progressMax ends at 20000 for a normal
            // file; a 404 still comes with a body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length * (slow ? 1000L : 1));
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 1000 : 1); i++) {
                    out.write(BODY);
                    out.flush();
                    // At 20 ms a chunk a slow file takes about 20 seconds, so the cancel test has
                    // to cancel it to finish within its 20000 ms timeout.
                    if (slow) Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receivers, so it sees what they have just done.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turns, for example, com.bellaro.ApplaudeSounds.AudioCache.broadcast.DOWNLOADED
                // into AudioCache.DOWNLOADED.
                String action = intent.getAction().replace(P, "").replace("broadcast.", "");
                String status = intent.getStringExtra(P + "extra.STATUS");
                // A status such as QUEUED has no dot, which lets downloadsTrackOnce strip the
                // action names and keep only the statuses.
                events.add(status != null ? status : action);
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // Errors add an extra entry of the file and message, such as the page.mp3 URL
                // followed by Unacceptable content type: text/html.
                if (message != null) events.add(intent.getStringExtra(P + "extra.FILE") + " " + message);
                if (action.equals("FileDownloader.PROGRESS")) {
                    // Read at each progress broadcast, so progressMax holds the maximum of the
                    // last one.
                    Notification notification = shadowOf((NotificationManager) host.app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    progressMax = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                for (Intent service : shadowOf(host.app).getAllStartedServices()) {
                    started.add(service.getComponent().getShortClassName() + " " + service.getAction());
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void online(boolean connected) {
        // Arguments are the detailed state, the network type, subtype 0, available, and connected
        // matching the flag.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Reads the port the server actually bound, since it was created on port 0 for the system to
     * choose.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Starts the screen and hands it a playlist of remote tracks the way the playlist manager does. */
    private void screen(String... names) {
        controller = host.launch();
        screen = controller.get();
        String[] uris = new String[names.length];
        for (int i = 0; i < names.length; i++) uris[i] = url(names[i]);
        Playlist.Builder builder = new Playlist.Builder(screen).setTracks(uris, names, names, null);
        builder.directoryUri = "remote";
        // The playlist is installed first, and the expanded broadcast then tells the screen to
        // pick it up.
        Audio624163_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                Audio624163_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        // Cleared so each test sees only the events its own actions cause.
        events.clear();
    }

    private MenuItem item(int group, int position) {
        // The item id is the row position; the group id selects the action, as each test's asserts
        // show.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void select(int group, int position) {
        screen.onContextItemSelected(item(group, position));
        host.run();
    }

    private File file(String name) {
        return new File(cache().getItemPath(url(name)));
    }

    private void startCache(String action, boolean overwrite) {
        // Always targets a.mp3; OVERWRITE decides whether an existing download is fetched again.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url("a.mp3")).putExtra(P + "extra.OVERWRITE", overwrite));
        host.run();
    }

    @Test
    public void bindingMergesAndDeletesScreenCacheFile() throws Exception {
        // Seeds the screen's own cache file with one downloaded entry before the screen binds the
        // service.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setDownloaded("http://host/a.mp3", true);
        own.save(host.app, "Audio624163_cache.dat");
        host.launch();
        // After binding, the service has switched to audio_cache.dat, taken the seeded entry,
        // deleted the old file and marked its name not found.
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertTrue(cache().isCached("http://host/a.mp3"));
        // The map in use is the same object getCache returns for that name.
        assertSame(cache().cache, AudioCacheService.getCache("audio_cache.dat"));
        assertFalse(host.app.getFileStreamPath("Audio624163_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio624163_cache.dat"));
    }

    @Test
    public void downloadsTrackOnce() throws Exception {
        screen("a.mp3");
        select(12, 0);
        assertTrue(events.contains("AudioCache.DOWNLOADED"));
        // Drops the action names, which contain dots, leaving the status sequence.
        events.removeIf(event -> event.contains("."));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events);
        assertArrayEquals(BODY, Files.readAllBytes(file("a.mp3").toPath()));
        // 20000, from the length header the server sent.
        assertEquals(BODY.length, progressMax);
        events.clear();
        select(12, 0);
        // The second request finds the file: the status goes to READY and the cache reports it as
        // already present.
        assertEquals(asList("READY", "AudioCache.ALREADY_IN_CACHE"), events);
        // Nothing is downloaded, so the download notification does not come back.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Overwriting refetches, but the downloader refuses a file that exists.
        startCache("DOWNLOAD", true);
        // OVERWRITE is true but the file is still there, so the downloader fails and the item ends
        // in ERROR.
        assertEquals(CacheItem.Status.ERROR, cache().cache.getStatus(url("a.mp3")));
        assertTrue(file("a.mp3").exists());
    }

    @Test
    public void refusesHtmlHttpErrorsAndOffline() {
        // Row 0 is served as HTML, row 1 as a 404, and row 2 is requested after going offline.
        screen("page.mp3", "missing.mp3", "b.mp3");
        select(12, 0);
        select(12, 1);
        assertEquals(CacheItem.Status.ERROR, cache().cache.getStatus(url("page.mp3")));
        assertEquals(CacheItem.Status.ERROR, cache().cache.getStatus(url("missing.mp3")));
        assertFalse(file("page.mp3").exists() || file("missing.mp3").exists());
        assertTrue(events.contains(url("page.mp3") + " Unacceptable content type: text/html"));
        online(false);
        select(12, 2);
        // Offline, the request never adds b.mp3 to the cache.
        assertFalse(cache().hasItem(url("b.mp3")));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayStartsPlayer() {
        screen("a.mp3");
        select(11, 0);
        assertTrue(cache().isCached(url("a.mp3")));
        // Entries are the service's short class name and action.
        assertTrue(started.contains(".AudioService " + P + "audio.action.PLAY"));
    }

    @Test(timeout = 20000)
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        screen("slow.mp3", "b.mp3");
        // Without host.run, the downloader's start requests stay recorded in the shadow
        // application.
        screen.onContextItemSelected(item(12, 0));
        screen.onContextItemSelected(item(12, 1));
        // Delivered by hand so the cancels arrive while the first runs and the second waits.
        FileDownloader downloader = host.service(FileDownloader.class);
        // Each call hands the next recorded start intent to the downloader, so the test controls
        // the order.
        Runnable deliver = () -> downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        deliver.run();
        deliver.run();
        while (!file("slow.mp3").exists()) Thread.sleep(10);
        // Once the slow file exists its download is running; this cancels the queued row 1
        // meanwhile.
        screen.onContextItemSelected(item(13, 1));
        deliver.run();
        // Cancels the running download through the normal path.
        select(13, 0);
        for (String name : new String[]{"slow.mp3", "b.mp3"}) {
            // Both end CANCELLED with no partial file left.
            assertEquals(CacheItem.Status.CANCELLED, cache().cache.getStatus(url(name)));
            assertFalse(file(name).exists());
        }
    }

    @Test
    public void deleteRemovesFile() {
        screen("a.mp3");
        select(12, 0);
        File file = file("a.mp3");
        select(19, 0);
        assertFalse(file.exists());
        assertFalse(cache().isCached(url("a.mp3")));
        assertTrue(events.contains("AudioCache.DELETED"));
    }

    @Test
    public void savesLoadsAndUpdatesOldCacheFile() throws Exception {
        screen("a.mp3", "b.mp3");
        select(12, 0);
        AudioCacheService cs = cache();
        // A play position that must survive the save and load below.
        cs.setPosition(url("a.mp3"), 1234);
        startCache("SAVE_CACHE", false);
        // A restarted process holds nothing until the file is loaded.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Clearing the static maps and the service's map imitates a new process.
        cs.cache = new AudioCacheMap(10, null);
        startCache("LOAD_CACHE", false);
        assertTrue(cs.isCached(url("a.mp3")));
        assertEquals(1234, cs.getItemInfo(url("a.mp3")).position);

        // Queued against audio_cache.dat but switched away before it runs; the finished download
        // still lands in that file, not in other.dat.
        screen.onContextItemSelected(item(12, 1));
        cs.switchCache("other.dat", false);
        host.run();
        assertFalse(cs.hasItem(url("b.mp3")));
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(url("b.mp3")));
        assertTrue(events.contains("AudioCache.DOWNLOADED"));

        // A load of a file that is not the current one does not hold up a later load of it.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://host/o.mp3", true);
        old.save(host.app, "old.dat");
        // Loads old.dat while another file is current.
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "old.dat"));
        host.run();
        // Clears the static maps again, so the seeded entry can only come from the file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        cs.switchCache("old.dat", false);
        host.run();
        assertTrue(cs.isCached("http://host/o.mp3"));
    }

    @Test
    public void syncReconcilesRows() throws Exception {
        // One row per case: gone is marked downloaded with no file, here has its file, lost is
        // DOWNLOADED without a file, stale is PLAYING, and queued is QUEUED.
        screen("gone.mp3", "here.mp3", "lost.mp3", "stale.mp3", "queued.mp3");
        AudioCacheService cs = cache();
        cs.setItemDownloaded(url("gone.mp3"), true);
        cs.setItemStatus(url("here.mp3"), CacheItem.Status.DOWNLOADED);
        cs.cache.setFileName(url("here.mp3"), "here");
        new File(cs.getCacheDirectory()).mkdirs();
        new File(cs.getCacheDirectory(), "here").createNewFile();
        cs.setItemStatus(url("lost.mp3"), CacheItem.Status.DOWNLOADED);
        cs.setItemStatus(url("stale.mp3"), CacheItem.Status.PLAYING);
        cs.setItemStatus(url("queued.mp3"), CacheItem.Status.QUEUED);
        // An array so the anonymous observer can change the count.
        int[] redraws = {0};
        screen.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Coming back to the screen binds the cache service again, which starts a sync.
        controller.pause().stop().restart().resume();
        host.run();
        // After the sync, gone is no longer cached, lost falls back to NONE and stale to STOPPED,
        // while here and queued count as cached.
        assertFalse(cs.isCached(url("gone.mp3")));
        assertTrue(cs.isCached(url("here.mp3")));
        assertEquals(CacheItem.Status.NONE, cs.cache.getStatus(url("lost.mp3")));
        assertEquals(CacheItem.Status.STOPPED, cs.cache.getStatus(url("stale.mp3")));
        assertTrue(cs.isCached(url("queued.mp3")));
        // The sync redraws the list at least once.
        assertTrue(redraws[0] > 0);
    }

    @Test
    public void contextItemsPlayPauseStopAndRewind() {
        // Every media source reports 60000 ms of duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen("a.mp3", "b.mp3");
        AudioService player = host.service(AudioService.class);
        cache().setItemStatus(url("b.mp3"), CacheItem.Status.READY);
        // b.mp3 gets a saved position of 5000, which group 18 on its row resets to 0.
        cache().cache.setPosition(url("b.mp3"), 5000);
        select(14, 0);
        assertTrue(player.isPlaying());
        // Advances the main looper two seconds before pausing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        select(16, 0);
        assertTrue(player.isPaused());
        select(18, 0);
        // Group 18 on the playing row moves the player back to 0.
        assertEquals(0, player.getPosition());
        select(18, 1);
        assertEquals(0, cache().getItemInfo(url("b.mp3")).position);
        select(15, 1);
        assertEquals(url("b.mp3"), player.getCurrentItem().uri);
        select(17, 1);
        assertTrue(player.isStopped());
    }

    @Test
    public void mapPastMaxSizeDeletesOldestDownload() throws Exception {
        List<String> evicted = new ArrayList<>();
        // A limit of 1, with a listener that logs each evicted key and its deleted flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, deleted) -> evicted.add(key + " " + deleted));
        new File(cache().getCacheDirectory()).mkdirs();
        for (String key : new String[]{"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"}) {
            map.setFileName(key, map.createFileName(key));
            new File(map.getPath(key)).createNewFile();
            // a and c are downloaded and b is not; when c is marked, a, the oldest download, is
            // evicted and its file deleted, while b stays.
            map.setDownloaded(key, !key.contains("b"));
        }
        assertEquals(asList("http://h/a.mp3 true"), evicted);
        assertFalse(new File(cache().getCacheDirectory(), map.createFileName("http://h/a.mp3")).exists());
        assertTrue(map.hasItem("http://h/b.mp3") && map.isCached("http://h/c.mp3"));
    }
}
