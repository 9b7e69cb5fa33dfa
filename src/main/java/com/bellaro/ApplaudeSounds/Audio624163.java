/*
 * Shows a list of audio tracks under a bar of music controls, and plays them through a bound
 * AudioService while a bound AudioCacheService tracks downloaded files and per-track cache status.
 * The playlist is either built at once from track resource arrays or loaded and expanded by
 * Audio624163_PlaylistManager. The manager hands its result over through a static current-playlist
 * slot and announces it with a local broadcast that PlaylistManagerReceiver handles. The player
 * service reports state, position, title and errors through AudioServiceReceiver. Both services
 * are bound in onStart and unbound in onStop, and a pending auto-play request runs from whichever
 * arrives second, the playlist or the player connection. Shuffle and repeat modes are kept in
 * shared preferences and pushed into both this playlist and the service's playlist, while
 * context-menu actions cover track info dialogs, sharing, setting ringtones through a permission
 * flow, and managing cached downloads.
 */
package com.bellaro.ApplaudeSounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that also acts as the click listener for the control buttons and as the row-click and
 * context-menu listener for PlaylistAdapter; all three roles read and change the same playlist and
 * audioService fields, so they stay in step without extra messaging.
 */
public class Audio624163
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Preference keys.
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys belong to the preferences file from getPrefs and hold enum constant names;
     * readRepeatPref and readShufflePref pass the stored string to valueOf, so a stored name that
     * matches no constant makes that call throw.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // File name for this activity's audio cache.
    private static final String CACHE_FILENAME = "Audio624163_cache.dat";

    // File name for the shared audio cache.
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    // File name for playlist cache.
    private static final String PLAYLIST_FILENAME = "Audio624163_playlist.json";

    /**
     * Key for the first fully visible row, written by saveScrollPosition and read by
     * restoreScrollPosition in the activity's own getPreferences file, which is separate from the
     * getPrefs file that holds the modes.
     */
    private static final String LISTINDEX = "listIndex";

    private static boolean useDefaults = true;

    /**
     * One ThemeHelper is shared by every instance of this class; isParentReachable asks it whether
     * the activity runs under the material theme.
     */
    private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();

    // Index of this activity in the parent classes array resource.
    int activityClassIndex = -1;

    // Background color of the music controls.
    private int toolbarColor;

    // Tracks a request to set a ringtone, so that if permission needs to be granted first,
    // we can remember the request.
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track the request is for. Together
     * with pendingRequestCode it goes back to -1 whenever the request finishes, is declined or is
     * cancelled. -1 in either field means nothing is pending.
     */
    private int pendingRequestPosition = -1;

    // Whether to stream or use offline mode.
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * showToast creates this once and afterwards only swaps its text, so a quick run of shuffle or
     * repeat taps replaces the visible message instead of queueing one toast per tap.
     */
    private Toast toast = null; // to avoid Toast stacking

    // Color to use for accents and controls.
    private int accentColor = -536870913;
    /**
     * Both colors start from the same fixed value and are replaced in applyToolbarTheme:
     * accentColor paints play, pause, prev, next and the title and time text, and tintColor paints
     * the shuffle and repeat indicators when their mode is off.
     */
    private int tintColor = -536870913;

    // Media browsing and playback.
    private AudioService audioService;
    /**
     * Set in the player connection's onServiceConnected and cleared on disconnect and in onStop;
     * playTrackAt checks it to decide whether it must bind before the controls can be refreshed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time; onStop unbinds when either this or serviceBound is set, which also
     * releases a binding that never connected.
     */
    private boolean bindRequested = false;
    /**
     * The playlist shown in the list; it can be replaced by the service's own instance in
     * onServiceConnected when both describe the same list, and by the manager's instance after a
     * load or expansion. It is null until an expandable playlist arrives, which is why most
     * methods check it.
     */
    private Playlist playlist;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * when its field is null, and unregistered and set back to null in onStop, so each is
     * registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Allows ringtone to be set from the context menu.
    private boolean ringtoneMenuEnabled = true;

    // Allows notification sound to be set from the context menu.
    private boolean notificationMenuEnabled = true;

    // Allows alarm sound to be set from the context menu.
    private boolean alarmMenuEnabled = true;

    // Allows sharing a track from the context menu.
    private boolean shareMenuEnabled = true;

    // Enables share action item.
    private boolean shareOptionEnabled = true;

    /**
     * Toggled on every blinker tick; the visibility applied on a tick is the value before
     * toggling, so the elapsed time alternates between shown and hidden while paused.
     */
    private boolean blinkVisible = false;

    // Displays elapsed play time and lets user seek.
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText; resetTimeBlink needs it already found to make the
     * elapsed time visible again.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText the first time a total duration is shown.
     */
    private TextView totalTimeView;

    // Handler to post UI work.
    private final Handler uiHandler = new Handler();

    /**
     * Cached by setTitleText; playTrackAt and onStop set it back to null, and updateControls takes
     * a null value as a reason to rewrite the title from the service's now-playing text.
     */
    private TextView titleView;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons; after each update exactly
     * one of play and pause is visible when both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // For progress indicator and menu item for playlist expansion.
    private boolean playlistExpandable;
    /**
     * Non-null only after onCreateOptionsMenu found the refresh item while needRefreshAction was
     * set; expanding its action view is how showRefreshItem shows the busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and hideRefreshItem clears it. Saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set whenever the
     * playlist is expandable, and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Rotation of the default display recorded at the end of onCreate; stays -1 when no display
     * was returned.
     */
    private int displayRotation = -1;

    /**
     * True from the cache connection's onServiceConnected until its disconnect or onStop; onStart
     * binds the cache service whenever this is false.
     */
    private boolean cacheBound;
    /**
     * Reconciliation task started anew on each cache connection and cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track index to play when the service is connected.
    private int autoPlayTrack = -1;

    // True if the first track should be played when the service is connected.
    private boolean pendingAutoPlay;

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the activity hands over a retained non-configuration instance during a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    private AudioCacheListener infoTask;

    /**
     * Service instance taken from the cache binder; while it is null the context-menu actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog (id 2); showTrackInfo fills them, onSaveInstanceState
     * stores them and onCreate restores them, so onPrepareDialog can rebuild the dialog after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog for the progress dialog (id 3) reads it
     * to choose a task, and a non-null saved value makes onCreate treat the info dialog as
     * showing.
     */
    AudioItem pendingItem;
    /**
     * The info task in flight; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by hasUrlChanged: a live stream whose uri equals this value skips the stream-info
     * fetch and goes straight to showTrackInfo with empty info. Volatile, so a write from another
     * thread is seen on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is up; its OK button and cancel clear it, onSaveInstanceState
     * uses it to decide whether to record the dialog's scroll offset, and onCreate uses it to
     * choose the playlist cache age.
     */
    boolean showingTrackInfo;

    /**
     * Player service connection; Android delivers these callbacks on the main thread, so they
     * touch views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The service object is read out of the LocalBinder, which works for an in-process
            // binding; the null checks that follow guard against the reference giving no service.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the two playlists are reconciled below, so they first
            // show whatever the service is already playing.
            updateControls();

            // Blink if paused.
            if (audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists: when the service already holds a non-empty list that
            // isSameAs this one, the activity adopts the service's instance so both share the
            // current index and shuffle order; when the service holds none or an empty one, it is
            // given this playlist. A different non-empty list in the service is left alone, so
            // another screen's playback is not replaced.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }

                // Handle pending auto play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Set shuffle and repeat icons.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /** Connect to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same LocalBinder pattern as the player connection; the callbacks below run on the
            // main thread.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // Set the shared cache file, switching whatever cache was in use to it.
            AudioCacheService cs = audioCacheService;
            // Makes the shared cache file current: with no cache loaded the service just switches;
            // with another named cache loaded, that cache is registered and saved under its own
            // name before switching; with a cache loaded but no current name, switchCache is
            // called with true. Nothing changes when the shared file is already current.
            String fileName = SHARED_CACHE_FILENAME;
            if (fileName.length() > 0) {
                if (cs.cache != null) {
                    if (!fileName.equals(cs.currentFileName)) {
                        if (cs.currentFileName == null || cs.currentFileName.length() <= 0) {
                            cs.switchCache(fileName, true);
                        } else {
                            AudioCacheService.registerCache(cs.currentFileName, cs.cache);
                            cs.saveCache(cs.currentFileName);
                            cs.switchCache(fileName, false);
                        }
                    }
                } else {
                    cs.switchCache(fileName, false);
                }
            }

            // Merge this activity's cache file into the shared one.
            cs = audioCacheService;
            // This activity's own cache file is handed to AudioCacheLoader to be merged into the
            // shared cache and then deleted, unless the service has marked it not found or it
            // already is the current file.
            fileName = CACHE_FILENAME;
            if (fileName.length() > 0 && !AudioCacheService.isMarkedNotFound(cs, fileName) &&
                    !fileName.equals(cs.currentFileName)) {
                Intent intent = new Intent(cs, AudioCacheLoader.class);
                intent.putExtra("com.bellaro.ApplaudeSounds.extra.FILENAME", fileName);
                intent.putExtra("com.bellaro.ApplaudeSounds.extra.MERGE_AND_DELETE", true);
                cs.startService(intent);
            }

            // Reconcile the rows with the cache now that it can be read.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio624163.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Cleared so the next onStart binds the cache service again.
            cacheBound = false;
            infoTask = null;
        }
    };

    // Blinks the elapsed time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick; startTimeBlink posts it on the timer's handler after
            // the timer's interval, and resetTimeBlink stops the timer and makes the elapsed time
            // visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and elapsed text, then reposts itself one
     * second later on the seek bar while the service plays; once isPlaying is false it stops
     * reposting, and updateControls starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null || seekBar == null) return;
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bellaro.ApplaudeSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bellaro.ApplaudeSounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player service's local broadcasts; all of them are dropped while the service
     * plays a playlist other than this one, so playback started from another screen does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) return;

            if ("com.bellaro.ApplaudeSounds.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.STATE");
                intent.getIntExtra("com.bellaro.ApplaudeSounds.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no constant, so the
                // service must send one of the State names.
                switch (AudioService.State.valueOf(stateName)) {

                    // A new track is loading: the title comes from the service, the pause button
                    // shows, the blink stops and the time restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar may have been set to null in onStop, so it is looked up again before
                    // it is reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // After a stop the title is blanked, unless it is null or already reads
                        // no_track, in which case it is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // The elapsed time blinks while paused; the Preparing and Playing cases call
                    // resetTimeBlink to end it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink if paused.
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect the service's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.bellaro.ApplaudeSounds.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows 0:00.
                    int value = intent.getIntExtra("com.bellaro.ApplaudeSounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.bellaro.ApplaudeSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Missing or empty text becomes no_track; while the service is stopped and the
                // title is not already no_track, the text is replaced by an empty string, matching
                // the blank title the Stopped case leaves.
                String text = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTitleText(text);

            } else if ("com.bellaro.ApplaudeSounds.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.bellaro.ApplaudeSounds.broadcast.ERROR".equals(action)) {

                // Get error message for this file.
                String errorMessage = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from Audio624163_PlaylistManager; the playlist itself is taken from the
     * manager's static current-playlist slot, not from the intent. A PLAYLIST_NOT_LOADED answer
     * falls back to expanding the playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or still holds one matching the old list, in which case the service is
                // moved to the loaded list below.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Load shuffle and repeat modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                // The modes are read before playlist is reassigned, so any fallback comes from the
                // old playlist, and they then override the modes stored in the loaded list.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Use the playlist loaded by the playlist manager.
                Playlist p = Audio624163_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);

                    // Refresh the UI using the loaded playlist.
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written straight back through the manager, which also
                    // makes it the manager's current playlist again.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // The time blinks again if the service was left paused on this playlist.
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.State.Paused) {
                        // Blink if paused.
                        startTimeBlink();
                    }
                }
            } else if ("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand playlist as normal.
                expandPlaylist();
            } else if ("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Load shuffle and repeat modes.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Use the playlist expanded by the playlist manager.
                Playlist p = Audio624163_PlaylistManager.getCurrentPlaylist();
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding; the busy indicator is
                // hidden below even when no playlist came back.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);

                    // Refresh the UI using the expanded playlist.
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide refresh action item.
                hideRefreshItem();

            } else if ("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored, and valueOf throws on a name that is no
                // PlaylistStatus; statuses other than ERROR_EXPANDING leave the busy indicator
                // alone.
                String statusString = intent.getStringExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.STATUS");
                if (statusString == null) return;
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                    case ERROR_EXPANDING:

                        // Hide refresh action item.
                        hideRefreshItem();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Brings the cache status of the playlist's tracks up to date.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator before execute; the background work reads the activity's playlist and
         * service fields through this reference.
         */
        Audio624163 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns whether any cache entry was changed, which onPostExecute turns into a single
            // adapter refresh.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage counts as available when mounted read-only as well, since this pass only
                // checks whether cached files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Decides whether QUEUED downloads are restarted during this pass.
                boolean downloadAllowed = NetworkUtil.isDownloadAllowed();
                // Two passes follow: with the player service connected, play-state statuses are
                // reconciled as well as the downloaded flags; without it, only the downloaded
                // flags are.
                if (activity.audioService != null) {
                    // When the service plays another playlist, playingCurrent is false and
                    // currentItem is the empty item, so the play-state block further down does not
                    // run for any row.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getTrack(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                // Uris are compared after normalizeUri and without regard to case,
                                // so uris differing only in case, or in whatever normalizeUri
                                // removes, still count as the current track.
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unmounted, loses its downloaded flag. An entry not flagged
                                // downloaded but with status DOWNLOADED is settled either way:
                                // flagged when the file exists, reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A QUEUED remote track that is not a live stream is handed back
                                // to downloadItem when downloading is allowed; a PLAYING or
                                // STREAMING status on a row that is not the service's current
                                // track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingCurrent || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state the continue
                            // leaves its status as it is and does not mark a change.
                            if (playingCurrent && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flag is reconciled; the
                    // continue statements skip rows that need no change, so changed is set only
                    // for rows that were updated.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getTrack(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Nothing is redrawn when the task was cancelled, as onStop does, or when no entry
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventPrefix() {
        // Returns the fixed event name audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same resource array that onCreate searches to find activityClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the shared helper reports the material theme.
        return sharedHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624163_activity_title);
    }

    /**
     * Gets the shuffle mode from preferences, the playlist or the service.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // readShufflePref returns null only when there is no preferences object, and otherwise
        // defaults to SEQUENTIAL, so the stored or default preference normally wins over the
        // playlist and service values.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the repeat mode from preferences, the playlist or the service.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: preference first, defaulting to OFF, then the playlist,
        // then the service, then OFF.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Types 1, 2 and 4 select the ringtone, notification and alarm labels; any other value,
     * including the request code 3 used for alarms, throws IllegalArgumentException, so callers
     * must pass the translated type.
     */
    private String getSetTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    private SharedPreferences getPrefs() {
        // Opening the same name always returns the same preferences file, so the shuffle and
        // repeat modes stored here are shared with any other code that opens this name.
        return getSharedPreferences("com.bellaro.ApplaudeSounds.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode preference.
     *
     * @return the repeat preference, or null
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key falls back to OFF; a stored string that names no RepeatMode makes
            // valueOf throw.
            String pref = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(pref);
        }
        return repeat;
    }

    /**
     * Reads the playlist shuffle mode preference.
     *
     * @return the shuffle mode, or null
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key falls back to SEQUENTIAL; a stored string that names no ShuffleMode
            // makes valueOf throw.
            String pref = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(pref);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved; does
     * nothing before the layout manager exists.
     */
    private void restoreScrollPosition() {
        // Reset to last scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible, plus the
     * playlist's player state name and current index under playerState and currentTrack; commit
     * writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {

            // Get first visible position, or zero.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Save scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests that the service is playing the currently loaded playlist.
     *
     * @return true if so
     */
    private boolean isPlayingCurrent() {
        // Gate used throughout: service broadcasts, play/pause buttons and seek bar updates apply
        // only when the service holds a playlist that isSameAs this one.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks the ability to write settings on Marshmallow and later devices.
     *
     * @return true if so, always true before Marshmallow
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23 on; earlier versions grant the right through
        // the manifest, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Tests whether the device has phone service.
     *
     * @return true if so, or if the query fails
     */
    private boolean hasPhoneService() {
        TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so the ringtone entry stays
        // in the context menu in that case.
        return man == null ||
                (man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Whether external storage is available.
     *
     * @return true if so
     */
    private static boolean isExternalStorageMounted() {
        // Unlike the check in CacheSyncTask, a read-only mount counts as unavailable here, since
        // setting a ringtone needs writable storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCachedFilePresent(String path) {
        // path is cache-relative and is turned into a file path by the cache service; returns
        // false without the service or for a null or empty path.
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * replayed from onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the busy action view if the item exists and clears any remembered request so a
     * later menu build does not show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Clears the in-flight task and item, then on the UI handler removes the progress dialog (3),
     * fills the info fields and opens the info dialog (2). Example: a live stream reporting song
     * title S gets a title of the track title, a blank line, then S, and a server status of 0
     * shows the offline string. Artist, album and year are left empty.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Either null or the StreamInfo.empty() instance, compared by reference,
                    // leaves only the track title and no stream section in the dialog.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(
                                info.serverStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the service's current track selected.
     *
     * @param newPlaylist the playlist to attach
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the service, first carrying over the service's current track when
        // the service holds a matching but different list. The field-by-field equal test uses the
        // playlist field rather than newPlaylist; both callers assign playlist = newPlaylist just
        // before calling.
        if (audioService != null && newPlaylist != null) {
            Playlist attachedPlaylist = audioService.getPlaylist();
            if (attachedPlaylist != null) {
                Playlist.prepare();
                boolean equal = (playlist == attachedPlaylist) ||
                        (playlist != null) &&
                                ObjectUtil.equals(attachedPlaylist.directoryUri, playlist.directoryUri) &&
                                ObjectUtil.equals(attachedPlaylist.id, playlist.id) &&
                                ObjectUtil.equals(attachedPlaylist.title, playlist.title) &&
                                ObjectUtil.equals(attachedPlaylist.folder, playlist.folder) &&
                                ObjectUtil.equals(attachedPlaylist.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtil.equals(attachedPlaylist.countingPolicy, playlist.countingPolicy) &&
                                ObjectUtil.equals(attachedPlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtil.equals(attachedPlaylist.contextName, playlist.contextName) &&
                                ObjectUtil.equals(attachedPlaylist.tracks, playlist.tracks) &&
                                ObjectUtil.equals(attachedPlaylist.shuffleOrder, playlist.shuffleOrder);
                // When the lists differ: an attached list that is not isSameAs the new one ends
                // the method, and the service keeps its playlist. Otherwise the service's current
                // index is kept if it still points at the current item; if not, that item is
                // searched in newPlaylist by equals and then by case-insensitive uri. Example: the
                // service plays a.mp3 at index 2 and newPlaylist has it at 5, so index 5 becomes
                // current.
                if (!equal) {
                    if (!attachedPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Select the service's current track in the new playlist.
                    int index = attachedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(attachedPlaylist.getTrack(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        index = -1;
                        if (currentTrack != null) {
                            index = newPlaylist.tracks != null ? newPlaylist.tracks.indexOf(currentTrack) : -1;
                            if (index == -1) {
                                // Fall back to matching by URI.
                                String fileName = currentTrack.uri;
                                if (newPlaylist.tracks != null && fileName != null) {
                                    for (int i = 0, l = newPlaylist.tracks.size(); i < l; i++) {
                                        AudioItem item = newPlaylist.tracks.get(i);
                                        if (fileName.equalsIgnoreCase(item.uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied into the new list even when the two lists
                // compared equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the shuffle mode and displays a toast.
     *
     * @param shuffleMode the mode to set
     * @param message     message to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to this activity's playlist first, reshuffling it when shuffle is
        // turned on, so its new order can be copied to the service's list below.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                boolean orderCopied = false;
                svcPlaylist.shuffleMode = shuffleMode;
                // The service's list takes a copy of this playlist's shuffle order when the sizes
                // match or its track list is empty, so both walk the same order; otherwise it
                // shuffles on its own. Example: 10 tracks in both lists copy the order; 10 against
                // 12 shuffles separately.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) // Synchronize shuffle lists.
                {
                    if (playlist != null) {
                        if (playlist != null && playlist.shuffleOrder != null &&
                                (svcPlaylist.tracks == null ||
                                        svcPlaylist.tracks.size() == 0 ||
                                        playlist.shuffleOrder.size() == svcPlaylist.tracks.size())) {
                            svcPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            orderCopied = true;
                        }
                    }
                    if (!orderCopied) {
                        svcPlaylist.shuffle();
                    }
                }
            }
        }

        // Set the shuffle indicator.
        updateShuffleIcon(shuffleMode);

        // Store as the new default.
        SharedPreferences prefs = getPrefs();
        // The mode is stored even when neither playlist exists, so getShuffleMode returns it for
        // the next playlist built.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and displays a toast.
     *
     * @param repeatMode the mode to set
     * @param message    message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, repeat is set through the service's setRepeatMode rather than on the
        // service's playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set the repeat indicator.
        updateRepeatIcon(repeatMode);

        // Store as the new default.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK shows the repeat-one icon in accentColor
     * and ALL_TRACKS shows the repeat icon in accentColor; the default branch recolors with
     * tintColor and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int resId;
            int color;
            switch (repeatMode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(ThemeUtil.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resId));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Displays a dialog to show permission rationale.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // leaving the dialog with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service plays this activity's
        // playlist; in every other case play is shown.
        isPlaying = (isPlaying && isPlayingCurrent());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean hasUrlChanged(String url) {
        // True for a non-null url that differs from lastFailedUrl; a null url counts as unchanged,
        // so no fetch is started for it.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Requests the storage permission if needed, showing a rationale dialog first where appropriate,
     * and sets the ringtone once it is granted.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // The request is recorded before anything else so the permission and activity result
        // callbacks can recover the track position. Three paths follow: a rationale dialog, a
        // direct system request, or, with the permission already held, an immediate start.
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio624163.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Request codes 1, 2 and 3 become ringtone types 1, 2 and 4; for example an alarm request
        // (3) for row 5 calls startSetRingtoneService(5, 4). The pending pair is cleared since no
        // callback will follow.
        switch (requestCode) {
            case 1:
                startSetRingtoneService(position, 1);
                break;
            case 2:
                startSetRingtoneService(position, 2);
                break;
            case 3:
                startSetRingtoneService(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then resumes through requestRingtonePermission if access was granted, using
     * the code and position stored here. Negative, other buttons and cancel drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                                .setData(Uri.parse("package:com.bellaro.ApplaudeSounds"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                }
        );
    }

    /**
     * Triggers the set ringtone service to do the hard work.
     */
    private void startSetRingtoneService(int position, int type) {

        // Check for external storage.
        if (!isExternalStorageMounted()) {
            // getSetTypeLabel needs the translated type (1, 2 or 4) here; each check in this
            // method shows a long toast and returns without starting the service.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the playlist.
        Playlist p = playlist;
        if (p == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Get the selected track item.
        AudioItem item = null;
        if (p.isValidIndex(position)) {
            item = p.getTrack(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for live stream.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set without phone service.
        if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch the service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The playlist folder travels with the item, just as onPrepareDialog builds asset paths
        // from the folder plus the item's uri.
        intent.putExtra("com.bellaro.ApplaudeSounds.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.bellaro.ApplaudeSounds.SetRingtoneService.AUDIO_FOLDER", p.folder);
        intent.putExtra("com.bellaro.ApplaudeSounds.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * A text color of -1 means no swatch color: the accent then comes from the toolbar theme's
     * primary color when that theme attribute is set, and otherwise keeps its previous value.
     * tintColor is derived from the accent through the same toolbar theme. Called from onCreate
     * with -1 and from onToolbarSwatchReady with the swatch's text color.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int appBarTheme = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
            if (appBarTheme != 0) {
                toolbarTextColor = ThemeUtil.getPrimaryColor(ThemeUtil.getThemeWrapper(this, appBarTheme));
                accentColor = toolbarTextColor;
            }
        } else {
            accentColor = toolbarTextColor;
        }

        // Set tint color.
        tintColor = accentColor;
        int appBarTheme = ThemeUtil.getThemeResId(this, R.attr.toolbar_theme);
        if (appBarTheme != 0) {
            tintColor = ThemeUtil.getTintColor(ThemeUtil.getThemeWrapper(this, appBarTheme), accentColor);
        }

        // Theme the media buttons.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setCurrentTimeText(String elapsedTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Displays a toast, reusing the previous one.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * swaps the current playlist into the existing one; then restores the saved scroll row and
     * runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        // If a track has been requested or should play immediately, start it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track the user paused here is not restarted; the request is
                // dropped in either case. Example: AutoPlayTrack=2 with the service stopped plays
                // index 2.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else {
                if (pendingAutoPlay) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * The manager expands into a fresh empty playlist set as its current one, reading the track
     * files, titles, descriptions and types from the four resource arrays and saving afterwards to
     * PLAYLIST_FILENAME; PlaylistManagerReceiver picks up the result. The busy indicator stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624163_PlaylistManager.class);

        // Set a new, empty playlist in the playlist manager to receive this expansion.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.directoryUri = "Audio624163/playlist_0";
        builder.countingPolicy = Playlist.CountingPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.contextName = getClass().getName();
        Audio624163_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624163_track_files);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624163_track_titles);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624163_track_descriptions);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624163_track_types);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service.
        startService(intent);

        // Show a busy indicator.
        showRefreshItem();
    }

    /**
     * maxAge is in milliseconds: onCreate passes 0 when track info is or was showing and 24 hours
     * otherwise, and onRestart passes 24 hours. A PLAYLIST_NOT_LOADED answer makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Start the service.
        Intent intent = new Intent("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.LOAD", null,
                this, Audio624163_PlaylistManager.class);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the list to save from its static current slot, so the slot is set before
     * the service is started.
     */
    private void savePlaylist() {
        // Start the service.
        Intent intent = new Intent("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.SAVE", null,
                this, Audio624163_PlaylistManager.class);
        intent.putExtra("com.bellaro.ApplaudeSounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio624163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTitleText(String titleText) {
        // statusText is stored first, so the text survives even when the title view is not found.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    // Starts playing the selected track.
    private void playTrackAt(int trackIndex) {
        // Selects the index in the playlist, then reads the item through the adapter; with no
        // adapter, no item or no service object it stops after selecting. Otherwise the service
        // receives this playlist and a play intent for the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoAdvance(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.bellaro.ApplaudeSounds.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Cleared so updateControls, here or after binding, rewrites the title from the service's
        // now-playing text.
        titleView = null;
        // Without a live connection the play intent is also used to bind, and onServiceConnected
        // refreshes the controls once it arrives.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }
        updateControls();
    }

    /**
     * When the service plays this playlist, enables the bar and, if a track is loaded, sets its
     * maximum to the duration, fills the title if missing or the placeholder, shows position and
     * total time and starts progressUpdater while playing. Otherwise everything resets to 0:00 and
     * no_track and the rows are redrawn. Without a seek bar nothing is updated.
     */
    private void updateControls() {

        // Update the status view.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxPosition = audioService.getDuration();
                    setTotalTimeText(maxPosition != -1 ? TimeFormatter.format(maxPosition) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call; it seeks only for user drags, and
                // only while the service plays this playlist, though the elapsed text follows the
                // drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the shuffle icon and its color for the shuffle mode.
     *
     * @param shuffle the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SHUFFLE keeps the current drawable and only recolors it with the accent; SEQUENTIAL and
        // other modes reset the icon and use tintColor.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffle) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs currentTimeView to have been looked up; while it is still null the blinker is left
     * running.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        // The running flag keeps repeated Paused broadcasts from posting the blink task more than
        // once.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624163_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is chosen in code; NO_ID leaves the inflated root with the id from
        // its own layout, and the stub is hidden if nothing was inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Get the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the index of this class in the parent classes array.
        if (activityClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String packageName = getPackageName() + ".";
            activityClassIndex = -1;
            for (int i = 0, l = classNames.length; i < l; i++) {
                String s = packageName + classNames[i];
                if (name.equals(s)) {
                    activityClassIndex = i;
                    break;
                }
            }
        }

        // Restore activity state.
        boolean lastShowingTrackInfo;
        // Saved state rebuilds the info dialog fields and title; a pending info fetch counts as
        // showing track info, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            lastShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = lastShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) lastShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            lastShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no track to start; pendingAutoPlay
            // starts out false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is loaded from its cache
        // file, which may fall back to expansion, and any other playlist is built at once from
        // resources. When it is loading, the result will come as a broadcast, so only the refresh
        // flags and busy indicator are set.
        if (!Audio624163_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Keep the refresh item visible until the first expansion has succeeded or failed.
                needRefreshAction = true;

                // Load the playlist from cache, or expand it if not available or more than 24 hours old.
                loadPlaylist(!showingTrackInfo && !lastShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.directoryUri = "Audio624163/playlist_0";
                builder.fileListMode = Playlist.Builder.FileListMode.RESOURCE_ARRAYS;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio624163_track_files),
                        resources.getStringArray(R.array.Audio624163_track_titles),
                        resources.getStringArray(R.array.Audio624163_track_descriptions),
                        resources.getStringArray(R.array.Audio624163_track_types));
                builder.countingPolicy = Playlist.CountingPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.contextName = getClass().getName();
                playlist = builder.build();

                // Initialize the recycler view with the newly built playlist.
                refreshAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the saved values
            // apply.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // If an expansion is in progress, show the busy indicator.
            if (Audio624163_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track the display rotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

        // Themes the controls from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colors.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it was; the text color goes on to
        // applyToolbarTheme, where -1 also means falling back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Apply current audio streaming preference.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The binding intent carries the START action; bindRequested keeps a later onStart from
        // binding again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bellaro.ApplaudeSounds.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bellaro.ApplaudeSounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound whenever not yet connected; onStop unbinds it without checking, which relies on
        // this bind having been made.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers register only with the local broadcast manager, so they get broadcasts
        // sent through LocalBroadcastManager in this process and none from other apps.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.ApplaudeSounds.broadcast.STATE_CHANGED");
            filter.addAction("com.bellaro.ApplaudeSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bellaro.ApplaudeSounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.bellaro.ApplaudeSounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.bellaro.ApplaudeSounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.ApplaudeSounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bellaro.ApplaudeSounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register a receiver for playlist load and save notifications.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes with whatever is known now; before the player connects this shows the stopped
        // layout until onServiceConnected runs.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from a stop, an expandable playlist is refreshed: after an earlier expansion
        // (EXPANDED) it is expanded again, and after a save (SAVED) it is reloaded from the cache
        // file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio624163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can treat the info dialog as still showing after
        // recreation.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        // Save current activity state.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is recorded only while the info dialog is up and its view exists;
        // otherwise onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so restoreScrollPosition can return to it.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it can be.
        if (playlistExpandable && !Audio624163_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync task if running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service whenever it is not bound, so it is unbound here even
        // when its callback has not come yet or it disconnected.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the broadcast receiver for the player service.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the broadcast receiver for the ringtone service.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the broadcast receiver for the playlist manager.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; the setters and the Stopped case look them up again when
        // needed.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and the pending item dropped before the activity goes
        // away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item always shows in the action bar with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);

        // Keep the refresh item only if the playlist is expandable.
        if (needRefreshAction) {
            // refreshItem is kept so showRefreshItem can expand it, and a request made before the
            // menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode item radio button.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The radio items match the current modes each time the menu opens; any shuffle mode other
        // than SEQUENTIAL checks the on item.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        // Set repeat mode item radio button.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat modes other than ONE_TRACK and ALL_TRACKS check the off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        Intent i = null;
        switch (item.getItemId()) {
            // The scroll row is saved before expanding so refreshAdapter can return to it when the
            // expanded list arrives.
            case R.id.refresh: {
                // Save the current scroll index.
                saveScrollPosition();

                // Start the PlaylistManager service.
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Share text by priority: the service's now-playing text plus the current item's uri
            // when shareable; else the label of the selected track; else listening_to with the
            // activity title. Example: now playing Song with a shareable item gives the
            // listening_to text, a space and the item's uri.
            case R.id.share: {
                AudioService svc = audioService;
                String text = "";
                if (svc != null && svc.isTrackLoaded()) {
                    // Share now playing.
                    String nowPlaying = svc.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = svc.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the selection.
                    text = buildTrackLabel(playlist.getCurrentTrack());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;
            }
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // isHandled false passes the item on to the superclass after the mode is applied,
            // since the return is isHandled or the super result.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            // Without a playlist the repeat items are not applied and go to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else isHandled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else isHandled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else isHandled = false;
                break;
            }
            case R.id.stop: {
                // Sends the stop action to the service's own class; nothing happens before the
                // service object exists.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                isHandled = false;
                break;
            }
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Two managed dialogs: 2 is the track info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; 3 is an indeterminate progress dialog whose cancel
     * stops the info task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream, description) is hidden together with its
        // heading and divider when empty and shown otherwise; an empty title becomes
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is populated.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied in a posted runnable, after the text has
                        // been laid out, and only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingItem: live streams use
            // StreamInfoTask unless their uri equals the last failed one, assets are opened as an
            // AssetFileDescriptor under the playlist folder, and other items use RemoteInfoTask.
            // Each task reports to a callback holding this activity and the item.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Download info if we haven't already tried the current URL.
                    if (hasUrlChanged(audioItem.uri)) {
                        pendingItem = audioItem;
                        Audio624163_StreamInfoCallback listener = new Audio624163_StreamInfoCallback(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // We already checked the URL for this item, so just show the track info.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                Audio624163_TrackInfoCallback listener = new Audio624163_TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder sounds and uri clap.mp3 open sounds/clap.mp3; a null or
                        // empty folder opens clap.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio624163_ShowItemInfo(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item no task is started and a posted Audio624163_ShowInfoError
            // runs instead.
            if (uiHandler != null) {
                uiHandler.post(new Audio624163_ShowInfoError(this));
            }
        }
    }

    /**
     * Builds the title, then album, artist and author in parentheses for those that are non-empty,
     * then the uri when shareable; without a title the uri alone is used. Example: title Clap,
     * artist Ann, no album or author and not shareable gives Clap (Ann) inside the listening_to
     * text.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackDescription = item.title;
                String album = item.album;
                String artist = item.artist;
                String author = item.author;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAuthor = author != null && author.length() > 0;
                if (includeAlbum || includeArtist || includeAuthor) {
                    trackDescription += " (";
                    if (includeAlbum) {
                        trackDescription += album;
                        if (includeArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (includeAuthor) {
                            trackDescription += ", " + author;
                        }
                    } else if (includeArtist) {
                        trackDescription += artist;
                        if (includeAuthor) {
                            trackDescription += ", " + author;
                        }
                    } else if (includeAuthor) {
                        trackDescription += author;
                    }
                    trackDescription += ")";
                }
                if (item.isShareable()) {
                    if (trackDescription.length() > 0) trackDescription += " ";
                    trackDescription += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id the action, as added in
        // onCreateContextMenu; an id of -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Setting pendingItem before showDialog(3) lets onPrepareDialog start the right
                // fetch for this track.
                if (playlist == null) break;
                AudioItem trackItem = playlist.getTrack(position);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
                break;
            }

            case 1:
                // Write-settings access is checked first; when it is present the storage
                // permission step follows, otherwise the write-settings dialog is shown.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) requestRingtonePermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;

            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getTrack(position);
                        if (trackItem != null) {
                            String text = buildTrackLabel(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download and play for a remote, non-live track: a play PendingIntent for
            // AudioService, carrying the position, playlist id and a PendingIntent that reloads
            // the playlist, is given to the cache download to fire when done. Fresh request codes
            // keep each PendingIntent from matching an earlier one, since matching ignores extras.
            case 11: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getTrack(position);
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream())
                    break;

                int requestCode = RequestCodes.next();

                // Build an Intent to play this item.
                Playlist p = playlist;
                String title = audioItem.title;
                Intent playServiceIntent = new Intent("com.bellaro.ApplaudeSounds.audio.action.PLAY",
                        null, this, AudioService.class);
                playServiceIntent.putExtra("com.bellaro.ApplaudeSounds.extra.TRACK_INDEX", position);
                playServiceIntent.putExtra("com.bellaro.ApplaudeSounds.extra.PLAYER_TYPE", 0);
                if (p != null) {
                    playServiceIntent.putExtra("com.bellaro.ApplaudeSounds.extra.PLAYLIST_ID", p.id);
                }
                playServiceIntent.putExtra("com.bellaro.ApplaudeSounds.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio624163_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playServiceIntent.putExtra("com.bellaro.ApplaudeSounds.extra.TITLE", title);
                }
                Intent loadIntent = Audio624163_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playServiceIntent.putExtra("com.bellaro.ApplaudeSounds.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent playIntent = PendingIntent.getService(
                        this, requestCode, playServiceIntent, 0);

                // Download the item through the audio cache service and have it start playing.
                if (playIntent != null) {
                    // Without a bound cache service the same download is requested by intent, with
                    // autoplay on and the play intent attached.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.bellaro.ApplaudeSounds.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                    }
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Download only, for a remote track that is not a live stream; no playback is
            // requested afterwards.
            case 12: {
                if (playlist == null) break;
                AudioItem trackItem = playlist.getTrack(position);
                if (trackItem == null || !trackItem.isRemote() || trackItem.type.isLiveStream())
                    break;

                if (audioCacheService != null) {
                    audioCacheService.downloadItem(trackItem.uri);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.bellaro.ApplaudeSounds.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }

            // A cancel is sent to FileDownloader only for a queued or downloading item, carrying
            // its uri, the current time and the cache file name.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getTrack(position);
                    if (trackItem != null) {
                        // Cancel a queued or running download.
                        AudioCacheService service = audioCacheService;
                        String uri = trackItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status queueStatus = service.cache.getStatus(uri);
                            if (queueStatus == CacheItem.Status.QUEUED || queueStatus == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.bellaro.ApplaudeSounds.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.bellaro.ApplaudeSounds.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.bellaro.ApplaudeSounds.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Both groups start the chosen track exactly as a row click does.
            case 14:
            case 15:
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                // Pause, if this is the currently loaded item.
                if (audioService == null) break;
                boolean canPause = playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(position);
                if (canPause) {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                // Stop, if this is the currently loaded item.
                if (audioService == null) break;
                boolean canStop = playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(position);
                if (canStop) {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }

            case 18: {
                // Rewind the item.
                if (audioService == null || playlist == null) break;
                boolean positionReset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getTrackUri(position), 0);
                    }
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getTrackUri(position), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }

            // Removes the track's cached copy, directly through the bound service or by a DELETE
            // intent when it is not bound.
            case 19: {
                if (playlist == null) break;
                AudioItem trackItem = playlist.getTrack(position);
                if (trackItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(trackItem.uri);
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.bellaro.ApplaudeSounds.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Groups handled above report the item as consumed even when their checks did nothing.
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id so onContextItemSelected can find the
        // track; the ringtone entry is added only with phone service, and track info only when the
        // row has an item.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getTrack(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen (50): if access is now granted the pending request
        // resumes with the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestPosition != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRequestPosition);
            } else {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone request codes; the track position comes from
        // pendingRequestPosition, and the pending pair is cleared whatever the outcome, including
        // for other codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRequestPosition, 1);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRequestPosition, 2);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingRequestPosition, 4);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service is given this playlist and starts at its current index, or at index 0
            // when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            i.putExtra("com.bellaro.ApplaudeSounds.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.bellaro.ApplaudeSounds.extra.PLAYER_TYPE", 0);
            startService(i);
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this playlist the previous action goes to the service;
            // otherwise only the selection in the playlist moves back and the rows are redrawn,
            // without starting playback.
            boolean playingCurrent = isPlayingCurrent();
            if (playingCurrent) {
                // Send the previous action to the media service.
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                // Update the selection in the playlist.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            // Same as previous: the service advances when it plays this playlist, else the
            // selection moves forward manually and the rows are redrawn.
            boolean playingCurrent = isPlayingCurrent();
            if (playingCurrent) {
                // Send the next action to the media service.
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                // Update the selection in the playlist.
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
}
