/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can query it through the static
 * helpers. onHandleIntent dispatches on the action: LOAD reads a file through PlaylistFileStore,
 * EXPAND builds a new playlist from the current one plus string-array resources through
 * PlaylistExpander, and SAVE writes the current playlist. Loaded or expanded playlists become the
 * static current playlist shared by later requests. A CANCEL intent is acted on in onStartCommand
 * on the main thread, so it reaches the helpers while a request is still running.
 */
package com.draranix.djdamonvacationempero;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618540428_e5996c90b0_PlaylistManager extends IntentService {

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFileStore playlistFileStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked between steps in onHandleIntent; nothing in this class
	 * clears it again.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1618540428_e5996c90b0_PlaylistManager() {
		super(Audioplayer_1618540428_e5996c90b0_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1618540428_e5996c90b0_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the store is cancelled or failed, the file is stale or missing, or reading
	 * throws; the status it sets tells these cases apart for the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFileStore = new Playlist.PlaylistFileStore();
		if (playlistFileStore == null) {
			return p;
		}
		try {
			long now = System.currentTimeMillis();
			playlistFileStore.open(this, filename);
			if (playlistFileStore.isCancelled() || playlistFileStore.isFailed()) {
				if (playlistFileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			long fileAgeMillis = now - playlistFileStore.timestamp;
			// Example: with a one-day limit of 86,400,000 ms and a file written 90,000,000 ms ago,
			// the status becomes STALE and the file is not read. A negative age, meaning the
			// timestamp is later than now, is treated as stale too.
			if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				p = playlistFileStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service gets the playlist here, before onHandleIntent checks for
				// cancellation and before the loaded broadcast.
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Reads the same preferences file and key that saveStatusToPrefs writes. It gives UNKNOWN when
	 * nothing has been stored yet, and valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences("com.example.musicapp.Audioplayer_1618540428_e5996c90b0.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here because an expand request may end by saving the expanded playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used only for the action names; the extra keys below use their own fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.example.musicapp.Audioplayer_1618540428_e5996c90b0.PlaylistManager.";
	}

	/**
	 * Static, so the playlist outlives a single service instance within the process.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast, the same as an IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFileStore = new Playlist.PlaylistFileStore(p);
			if (playlistFileStore == null) {
				return;
			}
			try {
				playlistFileStore.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status must be set before broadcastError, which sends the current status name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatusToPrefs(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.example.musicapp.Audioplayer_1618540428_e5996c90b0.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a getStatus call that follows from another
				// thread sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call sends broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write is not interrupted. A pending or
		// running load is marked cancelled, and the expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFileStore != null && (playlistFileStore.isPending() || playlistFileStore.isRunning())) {
			playlistFileStore.cancelReason = Playlist.PlaylistFileStore.CancelReason.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy. The CANCEL intent is
		// still passed to super and queued, and it does nothing when it reaches onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFileStore != null) {
				playlistFileStore.cancelReason = Playlist.PlaylistFileStore.CancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist was read, so p is dropped and no
					// loaded broadcast is sent.
					if (cancelled || playlistFileStore != null && playlistFileStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					String originalPlaylistID = originalPlaylist.id;
					Playlist expandedPlaylist = null;
					// The four resource IDs must name string arrays: an ID left at 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and then ends in ERROR_SAVING inside savePlaylist.
					boolean savePlaylist = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the original id and title, and the
							// remaining metadata is copied across before the tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.artist = originalPlaylist.artist;
								playlistExpander.genre = originalPlaylist.genre;
								playlistExpander.artworkUrl = originalPlaylist.artworkUrl;
								// The four arrays are passed side by side as per-track files,
								// titles, descriptions and types.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled from onStartCommand or onDestroy makes any result that
					// was built get thrown away.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist, which then also replaces the
						// current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs on the same worker thread right after the broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				} else {
					// Nothing to expand: no load or expand has set a current playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, but only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Preference key under which setStatus stores the status name and getStatus reads it.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Declared before the action names so it is initialized first; static fields are initialized
	 * in the order they appear in the source.
	 */
	static final String ACTION_PREFIX = getActionPrefix();
	static final String ACTION_LOAD 						= ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE 						= ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND 						= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL 				= ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED 				= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED 			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR 						= ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME						= "com.example.musicapp.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID					= "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID					= "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID			= "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS				= "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Only this class puts these two extras, on the error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS 				= "com.example.musicapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 			= "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";

	// Playlist shared between the actions handled by this service
	private static Playlist currentPlaylist;

}
