/*
 * Tests the Track info action (context group 6) for bundled files, remote files and live streams.
 * A local HttpServer answers from the pages map and logs every requested path in asked. start()
 * clears the playlist manager's current playlist before launch; loadRemote then installs a
 * three-track remote playlist and broadcasts that it has loaded. File tags come from
 * ShadowMediaMetadataRetriever keyed by data source, and live streams fetch a status page at
 * 7.html in the stream's folder. Results are read from dialog 2's sections through field; later
 * tests cover cancelling, rotation and StreamInfoTask's error codes.
 */
package com.bellaro.ApplaudeSounds;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** "Track info" from a row's context menu: the fetch that fits the track, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Eighty NUL chars each become "\n.", giving "Remote" plus 80 short lines, tall enough for the
     * description to scroll to 120.
     */
    private static final String LONG = "Remote" + new String(new char[80]).replace("\0", "\n.");

    private final Host host = new Host();
    /** Status pages the test server has, by path; any other path is a 404. */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Each request's path, in arrival order, so a test can count fetches.
     */
    private final List<String> asked = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ActivityController<Audio624163> controller;
    private Audio624163 screen;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            // A path with no page gets an empty body.
            byte[] body = pages.getOrDefault(path, "").getBytes("UTF-8");
            // An empty body answers 404 with length -1, meaning no body; a page answers 200 with
            // its byte length.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The playlist is static state, so it is cleared before launch and nothing from an earlier
        // test carries over.
        Audio624163_PlaylistManager.setCurrentPlaylist(null);
        controller = host.launch();
        screen = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Hands the screen a playlist of a remote file and two live streams, as the manager does. */
    private void loadRemote() {
        // The four arrays give uris, titles, descriptions and types, track by track. Track 0 is a
        // remote FILE described by LONG; tracks 1 and 2 are live streams with empty descriptions.
        Audio624163_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(screen).setTracks(
                new String[]{base + "song.mp3", base + "live/stream", base + "bad/stream"},
                new String[]{"Song", "Station", "Bad"}, new String[]{LONG, "", ""},
                new String[]{"FILE", "LIVE_STREAM", "LIVE_STREAM"}).build());
        // Sends the playlist-loaded broadcast the screen listens for, then runs the host so the
        // screen takes up the new tracks.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                Audio624163_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    /** Picks "Track info" in the row's context menu; the dialog last shown. */
    private Dialog info(int position, boolean run) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the Track info action.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // With run false the fetch is left pending, so the caller can cancel the progress dialog
        // first.
        if (run) host.run();
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text in dialog 2, or null when the section is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section returns null, so assertNull checks that it is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // File-descriptor sources are named by their start offset, so the key built here from
        // openFd matches the asset the screen reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + screen.getAssets().openFd("Audio624163/playlist_0/applause.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Crowd");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Live");
        Dialog dialog = info(0, true);
        assertEquals("Applause", field(dialog, R.id.title_text));
        assertEquals("Crowd", field(dialog, R.id.artist_text));
        assertEquals("Live", field(dialog, R.id.album_text));
        // No year tag was added and a file has no server status, so both sections stay hidden.
        assertNull(field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("A hall full of applause.", field(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        loadRemote();
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(base + "song.mp3", METADATA_KEY_YEAR, "1999");
        Dialog dialog = info(0, true);
        assertEquals("Song", field(dialog, R.id.title_text));
        assertEquals("Singer", field(dialog, R.id.artist_text));
        assertEquals("Album", field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() {
        // The stream /live/stream gets its status from /live/7.html. Traced against the expected
        // text, the fields read: 12 listeners, 1 for online, 30 peak, 100 max, 9 unique and 128
        // kbps. The remainder is the song title, which may itself hold a comma, as in "Hit, live".
        pages.put("/live/7.html", "<html><body>12,1,30,100,9,128,Hit, live</body></html>");
        loadRemote();
        Dialog dialog = info(1, true);
        // The song title follows the track title after a blank line.
        assertEquals("Station\n\nHit, live", field(dialog, R.id.title_text));
        assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        // A stream shows no tag sections.
        assertNull(field(dialog, R.id.artist_text));
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() {
        loadRemote();
        // /bad/7.html has no page, so the fetch gets a 404, the progress dialog stays up and
        // lastFailedUrl records the stream url.
        Dialog progress = info(2, true);
        assertTrue(progress.isShowing());
        assertEquals(base + "bad/stream", screen.lastFailedUrl);
        progress.cancel();
        host.run();
        // The second request skips the fetch: the dialog shows just the title with no status, and
        // asked holds a single path.
        Dialog dialog = info(2, true);
        assertEquals("Bad", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals(Arrays.asList("/bad/7.html"), asked);
    }

    @Test
    public void cancelledFetchShowsNothing() {
        // The progress dialog is cancelled before the fetch runs, so no info dialog follows it and
        // showingTrackInfo stays false.
        Dialog progress = info(0, false);
        progress.cancel();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
        // The progress dialog with no track to fetch only tells so.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoAndItsScroll() {
        loadRemote();
        // A file the retriever cannot read still gets its dialog, with title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "song.mp3"), new IllegalArgumentException());
        ScrollView scroll = info(0, true).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        // recreate rebuilds the activity; the info dialog must reappear with its text and its
        // scroll position of 120.
        controller.recreate();
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Song", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals(LONG, field(dialog, R.id.description_text));
        assertEquals(120, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void onlyAMissingOrGarbledPageIsFinal() {
        // A 200 page with no status fields counts as garbled.
        pages.put("/odd/7.html", "<html><body>no status</body></html>");
        List<String> errors = new ArrayList<>();
        TrackSearch.Callback callback = new TrackSearch.Callback() {
            @Override
            public void onResult(TrackSearchResult result) {
                errors.add("result");
            }

            @Override
            public void onError(String query, int errorCode) {
                errors.add(query + " " + errorCode);
            }
        };
        // /none/7.html has no page and reports -1; /odd/7.html is garbled and reports -3.
        new StreamInfoTask(callback).execute(base + "none/s");
        new StreamInfoTask(callback).execute(base + "odd/s");
        host.run();
        // Once the server is stopped the third fetch cannot connect and reports -2, after the
        // first two in request order.
        server.stop(0);
        new StreamInfoTask(callback).execute(base + "s");
        host.run();
        assertEquals(Arrays.asList(base + "none/s -1", base + "odd/s -3", base + "s -2"), errors);
    }
}
