/*
 * Drives the screen's set-as-ringtone, notification and alarm actions, and its sharing, through
 * the row context menu and the options menu. Results are observed three ways: files in the public
 * external folders, rows inserted into the Media provider registered under the MediaStore
 * authority, and the local broadcasts whose action suffixes collect in heard. start() mounts
 * storage, grants the storage permission and installs the provider before launching the screen. It
 * then reads the private playlist field so tests can alter tracks. In these tests context group 1
 * is ringtone, 2 notification, 3 alarm and 4 share; the item id is the row position.
 */
package com.bellaro.ApplaudeSounds;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the screen, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The service's broadcast actions start with this prefix; the receiver strips it so heard
     * holds bare names such as RINGTONE_SET or ERROR.
     */
    private static final String P = "com.bellaro.ApplaudeSounds.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The host's MediaStore as a device answers an app in legacy storage (target SDK 28): rows
     * may name their file in _data. Robolectric's own provider is a scoped-storage one.
     */
    public static class Media extends ContentProvider {
        /**
         * Every inserted ContentValues, in insert order. insert returns the given uri with the
         * 1-based row count appended, so the second insert yields id 2.
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Queries return null and delete and update change nothing; the tests inspect only
         * inserted rows.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private Media media;
    private Audio624163 screen;
    private Playlist playlist;

    @Before
    public void start() {
        // Storage starts mounted and the permission granted, so a pick goes straight through with
        // no prompt; the permission tests undo this themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Registered under the MediaStore authority, so the screen's inserts through the content
        // resolver land in media.rows.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        screen = host.launch().get();
        // The playlist is read by reflection so tests can change a track's uri, type or labels in
        // place before picking it.
        playlist = ReflectionHelpers.getField(screen, "playlist");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part of the action after P, e.g. "ERROR".
                heard.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Picks an entry of a row's context menu. */
    private void pick(int group, int position) {
        // The item id is the row position and the group id selects the action; host.run() follows
        // so the work the pick starts completes before the asserts.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ALLOWED grants the WRITE_SETTINGS app op for this uid and package, and MODE_ERRORED
        // refuses it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The track's asset was copied to the kind's folder, registered as that kind and made the default. */
    private void assertSet(int position, String folder, String kind, String setting) throws IOException {
        // The copy is named after track.uri, and the source asset lives under
        // Audio624163/playlist_0/ with the same name.
        AudioItem track = playlist.getTrack(position);
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), track.uri);
        try (InputStream in = host.app.getAssets().open("Audio624163/playlist_0/" + track.uri)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The last row is taken because one test calls this twice and each set inserts a new row.
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(track.title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(kind));
        // The setting must hold the external audio uri ending in the row count. In
        // setsRingtoneAndAlarm the second call sees two rows, so ALARM_ALERT must end in /2, the
        // id insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()).toString(),
                Settings.System.getString(host.app.getContentResolver(), setting));
        // Exactly one RINGTONE_SET is expected and no ERROR; clearing afterwards lets a second
        // assertSet in the same test start from empty.
        assertEquals(List.of("RINGTONE_SET"), heard);
        heard.clear();
    }

    private String shareFromMenu() {
        // Hands the share item from the recorded options menu to the screen as a tap would.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        return sharedText();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share reads only the
        // intent its own call started.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsNotificationSound() throws IOException {
        pick(2, 0);
        assertSet(0, Environment.DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void setsRemoteFileFromItsUrl() throws IOException {
        // The server answers every path with these bytes; the saved copy must equal them byte for
        // byte.
        byte[] body = {82, 73, 70, 70, 1, 2, 3};
        // Port 0 lets the system pick a free port, which getAddress().getPort() reads back for the
        // url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The copy takes the url's last path segment as its name, so it becomes cheer.wav in
            // the notifications folder.
            playlist.getTrack(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/cheer.wav";
            pick(2, 0);
        } finally {
            // Stopped in finally even if the pick throws; the download must complete inside pick
            // because the asserts come after the stop.
            server.stop(0);
        }
        assertEquals(List.of("RINGTONE_SET"), heard);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "cheer.wav");
        assertArrayEquals(body, Files.readAllBytes(copy.toPath()));
        // Only one set happens here, so the first row is the one it inserted.
        assertEquals(copy.getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void setsRingtoneAndAlarm() throws IOException {
        pick(1, 1);
        assertSet(1, Environment.DIRECTORY_RINGTONES, IS_RINGTONE, Settings.System.RINGTONE);
        pick(3, 2);
        assertSet(2, Environment.DIRECTORY_ALARMS, IS_ALARM, Settings.System.ALARM_ALERT);
    }

    @Test
    public void asksForWriteSettingsThenStorage() {
        // Both gates are closed at once, so the test sees their order: the write-settings prompt
        // comes first, then the storage request.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        pick(2, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, so on receiveResult the screen moves on to
        // the storage permission request.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Request code 2 matches the notification pick's group, just as the alarm pick in
        // dropsRequestOnDeclineOrDenial gets 3.
        assertEquals(2, request.requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The permission is granted in the shadow and in the result array, and the pending set
        // then finishes with RINGTONE_SET.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        host.run();
        assertEquals(List.of("RINGTONE_SET"), heard);
    }

    @Test
    public void dropsRequestOnDeclineOrDenial() {
        shadowOf(host.app).denyPermissions(STORAGE);
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        // With a rationale to show, the pick opens a dialog before any permission request.
        pm.setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(1, 0);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // A return from the settings screen would replay a request still pending.
        pm.setShouldShowRequestPermissionRationale(STORAGE, false);
        // After a decline nothing is pending, so a return from the settings screen requests
        // nothing.
        screen.onActivityResult(50, 0, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        pm.setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(3, 0);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The alarm pick's request carries code 3.
        assertEquals(3, request.requestCode);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        pm.setShouldShowRequestPermissionRationale(STORAGE, false);
        screen.onActivityResult(50, 0, null);
        // After a denial the request is dropped as well: a later return from settings starts no
        // new request, and the last request stays the same object.
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void refusesWithToast() {
        // Each refusal is checked through the latest toast text; here the track's type is switched
        // to a live stream.
        playlist.getTrack(0).type = AudioItem.Type.LIVE_STREAM;
        pick(2, 0);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm pick on row 1 is refused; storage is mounted again
        // afterwards so the next case fails only on phone service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 1);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No phone service refuses the ringtone but, as in ScreenTest, not the other kinds.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 1);
        assertEquals("A ringtone can't be set on a device without phone service.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals sends a broadcast.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void reportsFailure() {
        // An asset name that cannot be opened makes the service broadcast ERROR instead of
        // RINGTONE_SET.
        playlist.getTrack(0).uri = "missing.wav";
        pick(2, 0);
        assertEquals(List.of("ERROR"), heard);
    }

    @Test
    public void sharesFromOptionsMenu() {
        // Before any track is chosen, the share text uses "Applause Sounds", the same string as
        // the action bar title.
        assertEquals("Listening to Applause Sounds", shareFromMenu());
        playlist.setCurrentIndex(1);
        assertEquals("Listening to Standing Ovation", shareFromMenu());
        // The selected row's label would name the album too.
        playlist.getTrack(2).album = "Live";
        // Every data source reports 5000 ms duration with no preparation delay, so the player
        // started by onItemClick can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen.onItemClick(2);
        host.run();
        // The menu share uses only the current track's title, so the album set on row 2 does not
        // appear.
        assertEquals("Listening to Polite Clapping", shareFromMenu());
    }

    @Test
    public void sharesRowWithItsLabel() {
        AudioItem track = playlist.getTrack(3);
        track.album = "Live";
        track.artist = "Crowd";
        track.author = "Hall";
        track.uri = "https://example.com/cheer.wav";
        pick(4, 3);
        // A row share lists the title, then album, artist and author in parentheses joined by ",
        // ", then the uri.
        assertEquals("Listening to Cheering Crowd (Live, Crowd, Hall) https://example.com/cheer.wav", sharedText());
    }
}
