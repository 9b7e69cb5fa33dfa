/*
 * Drives the real screen and the AudioService instance that Host hands out. Setup registers, with
 * Robolectric's media player shadow, a duration for each bundled WAV and for one stream URL, then
 * launches the screen. Each helper that clicks, taps or lets time pass ends with host.run, so
 * every assertion sees the state after the looper, background tasks and started service intents
 * have been handled. The tests cover play, pause, stop, seeking, next and previous, shuffle and
 * repeat, end-of-track rules, a failing track and playlist handover.
 */
package com.bellaro.ApplaudeSounds;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Playback from the screen's controls through AudioService, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Asset folder of the bundled playlist; setup lists its files and source opens them.
     */
    private static final String FOLDER = "Audio624163/playlist_0";
    /**
     * The stream is never fetched: setup gives the media player shadow a fixed 60000 ms duration
     * for it.
     */
    private static final String URL = "http://example.invalid/live";

    private Host host;
    private ActivityController<Audio624163> controller;
    private Audio624163 screen;
    private AudioService service;

    @Before
    public void launch() throws IOException {
        // What a device reads from each bundled WAV: its duration, from the header.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        AssetManager assets = host.app.getAssets();
        for (String file : assets.list(FOLDER)) {
            // A canonical WAV header is 44 bytes: little-endian int 28 is the byte rate and int 40
            // the data size, so duration in ms is size times 1000 over rate; for example, 264600
            // bytes at 88200 bytes per second gives 3000 ms.
            byte[] header = new byte[44];
            try (InputStream in = assets.open(FOLDER + "/" + file)) {
                in.read(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            ShadowMediaPlayer.addMediaInfo(source(file),
                    new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = host.launch();
        screen = controller.get();
        // The same instance Host binds the screen to and delivers start intents to, so its state
        // is the one the screen shows.
        service = host.service(AudioService.class);
    }

    private DataSource source(String file) throws IOException {
        // Uses the asset's start offset, the same number the file descriptor transform puts in its
        // key.
        return DataSource.toDataSource("asset@" + host.app.getAssets().openFd(FOLDER + "/" + file).getStartOffset());
    }

    /**
     * getChildAt counts laid-out children, so index is a playlist position only while the list is
     * unscrolled.
     */
    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(int index) {
        row(index).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper's clock forward by millis; the media player shadow's position follows
     * that clock, as tapRowPlaysIt checks, and host.run then drains what the passing time queued.
     */
    private void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String state(int index) {
        return ((TextView) row(index).findViewById(R.id.row_state)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    /**
     * A one-track playlist of the stream in a folder named "radio", different from the screen's
     * playlist, for cases where the service holds something the screen does not list.
     */
    private Playlist radio() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.directoryUri = "radio";
        builder.setTracks(new String[]{URL}, new String[]{"Radio"}, null, new String[]{"LIVE_STREAM"});
        return builder.build();
    }

    /**
     * Builds a fresh menu and passes it through onPrepareOptionsMenu, so checked items show the
     * activity's current modes.
     */
    private Menu menu() {
        Menu menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Compares the resource id the shadow records for the drawable the indicator was given.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * An indicator counts as accented when its colour filter equals an SRC_IN filter of the
     * screen's accentColor field.
     */
    private boolean accented(int id) {
        return new PorterDuffColorFilter(ReflectionHelpers.getField(screen, "accentColor"), PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) screen.findViewById(id)).getColorFilter());
    }

    @Test
    public void tapRowPlaysIt() {
        // Row 1 is Standing Ovation, 3000 ms long by its header, so the seek bar's maximum is 3000
        // and the total reads 0:03.
        tap(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Standing Ovation", text(R.id.track_title));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", state(1));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseResumeStop() {
        // With no row chosen, play starts the first track, index 0.
        click(R.id.play);
        assertEquals(0, index());
        idle(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", state(0));
        // While paused, the current time blinks: hidden after 500 ms, shown after another 500.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        idle(500);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming continues from the paused position, at least the 1000 ms played before the
        // pause.
        assertTrue(service.getPosition() >= 1000);
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
        // clickMenuItem does not run the host, so host.run follows it.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", state(0));
    }

    @Test
    public void rotationKeepsThePausedTrack() {
        tap(1);
        click(R.id.pause);
        // recreate rebuilds the activity as a rotation does; the new instance must read the paused
        // track back from the service.
        screen = controller.recreate().get();
        host.run();
        assertEquals("Standing Ovation", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals("Paused", state(1));
        idle(500);
        assertFalse(shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevious() {
        // While the service holds another playlist only the selection moves.
        service.setPlaylist(radio());
        // With the service holding the radio playlist, prev from no selection wraps to the last
        // row, 3, and next wraps to row 0, without starting playback.
        click(R.id.prev);
        assertTrue(row(3).isActivated());
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertEquals(AudioService.State.Stopped, service.getState());
        // Once row 3 plays, next wraps to 0 and prev returns to 3, each one playing its track.
        tap(3);
        click(R.id.next);
        assertEquals(0, index());
        assertEquals("Applause", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(3, index());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Cheering Crowd", text(R.id.track_title));
    }

    @Test
    public void dragSeeks() {
        tap(1);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would; the service seeks to 2000 ms
        // and the screen shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeat() {
        // Each indicator click shows a toast and updates the menu's checked item and the service's
        // mode; repeat cycles through off, single track, all tracks and back to off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(accented(R.id.indicator_shuffle));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertFalse(accented(R.id.indicator_repeat));

        // Modes chosen from the menu apply too, and a newly launched screen shows the same repeat
        // and shuffle settings.
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        screen = host.launch().get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void endOfTrackRules() {
        tap(0);
        // 2100 ms takes track 0 past its end; with auto-advance off the service stops there and
        // stays on index 0.
        idle(2100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(0, index());
        tap(0);
        service.setAutoAdvance(true);
        idle(2100);
        assertEquals(1, index());
        // Two nexts reach index 3, the last; with repeat off, playback stops at its end instead of
        // wrapping.
        click(R.id.next);
        click(R.id.next);
        idle(2600);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(3, index());
        // One click sets single-track repeat, so 3000 ms track 1 starts again and is still index 1
        // after 3100 ms.
        click(R.id.indicator_repeat);
        tap(1);
        idle(3100);
        assertEquals(1, index());
        assertEquals(AudioService.State.Playing, service.getState());
        // A second click sets repeat all, so the last track's end wraps to index 0 and keeps
        // playing.
        click(R.id.indicator_repeat);
        tap(3);
        idle(2600);
        assertEquals(0, index());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffledNextFollowsTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // shuffleOrder lists playlist indices in playing order: from its first entry, next moves
        // to the second, and two prevs go back past the start to the fourth, the last of four.
        int first = playlist.shuffleOrder.get(0);
        tap(first);
        click(R.id.next);
        assertEquals((int) playlist.shuffleOrder.get(1), index());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals((int) playlist.shuffleOrder.get(3), index());
    }

    @Test
    public void trackThatCannotPlayShowsAnError() throws IOException {
        // Registering an IOException for this asset's data source makes its preparation fail; the
        // service stays stopped and the title shows the error.
        ShadowMediaPlayer.addException(source("polite_clapping.wav"), new IOException());
        tap(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Polite Clapping.", text(R.id.track_title));
    }

    @Test
    public void anotherPlaylistStreamsUnseenByTheScreen() {
        service.setPlaylist(radio());
        // Starts the service directly with its play action and a track index; the stream plays,
        // but the screen keeps "No track" and the play button because the playlist is not its own.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.bellaro.ApplaudeSounds.extra.TRACK_INDEX", 0));
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void runningServiceTakesTheLoadedCopyOfItsPlaylist() {
        tap(2);
        // A loaded radio copy comes first; the service then takes the expanded copy of its own
        // playlist, carrying over index 2 and the Playing state.
        AudioService.playlistLoaded(radio());
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.directoryUri = FOLDER;
        builder.setTracks(screen.getResources().getStringArray(R.array.Audio624163_track_files),
                screen.getResources().getStringArray(R.array.Audio624163_track_titles), null, null);
        Playlist copy = builder.build();
        AudioService.playlistExpanded(copy);
        host.run();
        assertSame(copy, service.getPlaylist());
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(AudioService.State.Playing, copy.playerState);
    }

    @Test
    public void formatsTimes() {
        // Negative times give 0:00, 65999 ms truncates to 1:05, and 3661000 ms is one hour, one
        // minute and one second.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
