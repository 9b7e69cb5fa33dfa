/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step records a PlaylistStatus both in the volatile status field and in
 * SharedPreferences, so other components can poll it through the static getStatus, isLoading,
 * isSaving and isExpanding methods. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field shared
 * through getCurrentPlaylist and setCurrentPlaylist, and expand and save act on whatever it holds,
 * so a load or setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand,
 * before the queue, by setting a flag and marking the active loader and expander cancelled.
 */
package com.bellaro.ApplaudeSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624163_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bellaro.ApplaudeSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms), used when a load intent carries no max age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.FileStore loader;

	private volatile Playlist.Expander expander;

	/**
	 * Set only in onStartCommand; the load and expand branches read it to report cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives and
	 * is visible to other components.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio624163_PlaylistManager() {
		super("Audio624163_PlaylistManager");
	}

	/**
	 * Builds the intent to pass to startService for a load of the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio624163_PlaylistManager.ACTION_LOAD, null, context, Audio624163_PlaylistManager.class);
		intent.putExtra(Audio624163_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of zero loads the playlist regardless of its age.
		intent.putExtra(Audio624163_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file was read, the loader was not cancelled or failed, and
	 * the age check passes; otherwise returns null with status NOT_FOUND, STALE or ERROR_LOADING,
	 * or with no status change when cancelled. Example: max age 86,400,000 and a file saved
	 * 90,000,000 ms ago gives age greater than max age, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in the field so a cancel request arriving on the main thread can mark this load
		// cancelled.
		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the time of the request and
				// excludes the time spent loading.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != Playlist.FileStore.State.FAILED) {
					// Throw out stale playlist unless max age is specified as
					// zero (load it regardless of its age).
					// NOTE: A negative age could mean that the device's clock was adjusted.
					final long age = (now - loader.savedTime);
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and broadcasts.
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.state == Playlist.FileStore.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Playlist doesn't yet exist...
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance;
	 * returns UNKNOWN when nothing was stored yet, and valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(Audio624163_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			stat = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings, not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.bellaro.ApplaudeSounds.Audio624163.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with an
	 * error broadcast; a successful write ends as SAVED with a saved broadcast; an IOException
	 * ends as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel intent can mark this save; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.FileStore(playlist);
			if (loader == null) {
				return;
			}
 			try {
 				loader.save(this, filename);
 				errorSaving = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
  			} catch (IOException e) {
 				e.printStackTrace();
 			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates memory and preferences together so the field and getStatus agree.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		saveStatus(STATUS_KEY, newValue);
	}

	private void broadcastSaved(String filename) {
		Intent clientIntent = new Intent();
		clientIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
		clientIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(clientIntent);
	}

	private void saveStatus(String key, PlaylistStatus newValue) {
		SharedPreferences settings = this.getSharedPreferences(Audio624163_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newValue.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure occurred; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent clientIntent = new Intent();
		clientIntent.setAction(BROADCAST_ERROR);
		clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
		clientIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			clientIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			clientIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(clientIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, as it does for isSaving, since an expand produces a new
	 * playlist and may save it.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus stat = getStatus(contextWrapper);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
 		// Must exist before any intent is handled, since every broadcast goes through it; onCreate
 		// runs before onHandleIntent.
 		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished load but not a save, so a partly written file is not abandoned on
		// shutdown.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.FileStore.State.STARTED || loader.state == Playlist.FileStore.State.RUNNING)) {
			loader.state = Playlist.FileStore.State.CANCELLED;
		}
		if (expander != null
				&& (expander.state == Playlist.Expander.State.STARTED || expander.state == Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents queued behind this one wait until it returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, so the 24-hour default applies only to intents built
				// elsewhere.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// The expander check covers an expander left in the field by an earlier expand in
				// this same service instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Loading or expanding cancelled.
					// Throw out playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Store loaded playlist as current playlist and notify clients.
					Intent clientIntent = new Intent();
					clientIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					clientIntent.putExtra(EXTRA_FILENAME, filename);
					clientIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(clientIntent);
				} else {
					Intent clientIntent = new Intent();
					clientIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					clientIntent.putExtra(EXTRA_STATUS, status.name());
					clientIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(clientIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a setCurrentPlaylist call during the expand does not change
				// which playlist is expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String origPlaylistId = playlistToExpand.id;
				// The four array ids default to 0, so callers must supply all of them for
				// getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Kept in the field so cancel requests reach it; the original metadata is
						// copied so the expanded playlist keeps id, title, author and dates.
						expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							final String[] filesArray = res.getStringArray(filesResId);
							final String[] titlesArray = res.getStringArray(titlesResId);
							final String[] descriptionsArray = res.getStringArray(descriptionsResId);
							final String[] trackTypesArray = res.getStringArray(trackTypesResId);
							expander.author = playlistToExpand.author;
							expander.created = playlistToExpand.created;
							expander.description = playlistToExpand.description;
							expander.modified = playlistToExpand.modified;
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Checked before publishing, so a cancelled expand never replaces the current
				// playlist.
				if (expander != null && expander.isCancelled()) {
					// Expanding cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					// New playlist successfully expanded.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the static playlist is replaced and clients
					// are told.
					AudioService.playlistExpanded(expandedPlaylist);
					// Store expanded playlist as current playlist and notify clients.
					Intent clientIntent = new Intent();
					clientIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					clientIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(clientIntent);
					// The save sets its own status, so a save overrides EXPANDED with SAVED or
					// ERROR_SAVING.
					if (isSaveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Error expanding playlist...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save current playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, which may be null and then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, and onDestroy then repeats the cancellation marks;
				// super.onStartCommand below still queues the cancel intent, and onHandleIntent
				// ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
