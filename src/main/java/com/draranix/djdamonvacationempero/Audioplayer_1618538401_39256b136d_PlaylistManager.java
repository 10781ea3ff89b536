/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports each
 * outcome through local broadcasts. It keeps a status value both in memory and in private shared
 * preferences, so other components can poll it with readStatus and the isX helpers. A load reads a
 * file through PlaylistFileStore, rejects it if it is too old, hands it to AudioService and keeps
 * it in the static sPlaylist. An expand takes sPlaylist, appends tracks from string-array
 * resources through PlaylistExpander, and can then save the result. A save writes sPlaylist to a
 * named file. Cancel intents are caught in onStartCommand, which sets a volatile flag and cancels
 * the current store or expander; the worker checks these after each step.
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

public class Audioplayer_1618538401_39256b136d_PlaylistManager extends IntentService {
    private static final String STATUS_PREFS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.draranix.djdamonvacationempero.Audioplayer_1618538401_39256b136d.PlaylistManager";
    private static final String PREFS_FILE_NAME = ACTION_PREFIX;

    /**
     * CANCEL is acted on in onStartCommand on the main thread, so it can interrupt a load or
     * expand already running on the worker thread.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /* Extras use a shorter prefix than the actions and broadcasts. */
    private static final String EXTRA_PREFIX = "com.draranix.djdamonvacationempero.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Values of zero or less turn off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read with getIntExtra and a default of 0 when the intent lacks them, then passed straight to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* One day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Set in onCreate; every broadcast helper sends through it.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistFileStore mFileStore;
    private volatile Playlist.PlaylistExpander mExpander;

    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast read it. The
     * persisted copy outlives this service instance.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean mPlaylistCancelled;

    /**
     * Static so it outlives the service instance. Broadcasts carry only the playlist ID, and
     * receivers fetch the object through getLoadedPlaylist.
     */
    private static Playlist sPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1618538401_39256b136d_PlaylistManager() {
        super(Audioplayer_1618538401_39256b136d_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Both broadcastPlaylistLoaded and broadcastPlaylistExpanded call this before they send.
     */
    static void setLoadedPlaylist(
            Playlist playlist) {
        sPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return sPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string always comes from name()
     * in saveStatus, so valueOf gets a real constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent accepts a
     * file of any age. Without the extra, onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context,
                                   String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1618538401_39256b136d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. Each of these
     * sets a status except a plain cancel; there the status stays LOADING and onHandleIntent sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        mFileStore = new Playlist.PlaylistFileStore();
        if (mFileStore != null) {
            try {
                // Taken before open so the age is measured from when the load began.
                long timestamp = System.currentTimeMillis();
                mFileStore.open(this, filename);
                if (mFileStore.isCancelled() || mFileStore.isFailed()) {
                    playlist = null;
                    if (mFileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a max age of one day (86,400,000 ms), a file stamped
                    // 90,000,000 ms ago gives an age above the limit and is marked STALE. A
                    // negative age means the file's timestamp is later than now.
                    long age = timestamp - mFileStore.timestamp;
                    if (maxAgeMillis > 0
                            && ( (age < 0)
                            || (age > maxAgeMillis) ) )
                        // Saved in the future or longer ago than allowed
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = mFileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before any broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast helper depends on it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file store that is saving is left running, so a write in progress is not interrupted by
        // the service being destroyed.
        if ( (mStatus != PlaylistStatus.SAVING)
                && (mFileStore != null)
                && (mFileStore.isPending() || mFileStore.isRunning()) ) {
            mFileStore.cancelReason = Playlist.PlaylistFileStore.CancelReason.STOPPED;
        }
        if ( (mExpander != null)
                && (mExpander.isPending() || mExpander.isRunning()) ) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents here one at a time on its worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoading returns true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ( (filename != null)
                        && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped rather than broadcast.
                    if ( mPlaylistCancelled
                            || ( (mFileStore != null)
                            && mFileStore.isCancelled() )
                            || ( (mExpander != null)
                            && mExpander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached with status NOT_FOUND, STALE or ERROR_LOADING, as set in
                        // loadPlaylist; the status goes out in the extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails without touching the file store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the playlist being expanded stays the same even if sPlaylist is
                // replaced during the expand.
                Playlist partialPlaylist = sPlaylist;
                if (partialPlaylist != null) {
                    // Kept for the error broadcasts below, which report which playlist failed.
                    String partialPlaylistID = partialPlaylist.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;
                    // A null filename also passes this test. If the save flag is set, savePlaylist
                    // then rejects the null name with ERROR_SAVING after the expand has already
                    // been broadcast.
                    if (!"".equals(newFilename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before expansion began skips the resource reads
                    // entirely.
                    if (mPlaylistCancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    } else if (partialPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(partialPlaylist.id,partialPlaylist.title);
                            if (mExpander != null) {
                                /* These are what addTracks() expects. */
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                /* Copy the partial playlist's settings to the expander before expanding. */
                                mExpander.tracks = partialPlaylist.tracks;
                                mExpander.shuffled = partialPlaylist.shuffled;
                                mExpander.position = partialPlaylist.position;
                                mExpander.repeatMode = partialPlaylist.repeatMode;
                                playlist = mExpander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // Checked after addTracks() returns so a cancel that arrives during expansion
                    // wins over the result.
                    if ( (mExpander != null)
                            && mExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, as are the broadcast and the
                        // saved file.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, newFilename);
                        }
                    } else if (!mPlaylistCancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistID);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sPlaylist holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(sPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand(). */
            }
        }
    }

    /**
     * Sets SAVING, writes the file, then sets SAVED or ERROR_SAVING. Each outcome sends a
     * broadcast after its status is set.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist != null)
                && (filename != null)
                && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing mFileStore means onDestroy and a cancel intent act on the writer, not on any
            // earlier reader.
            mFileStore = new Playlist.PlaylistFileStore(playlist);
            if (mFileStore != null) {
                try {
                    mFileStore.writePlaylist(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Memory and preferences are updated together, so mStatus and readStatus agree once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(STATUS_PREFS_KEY,status);
    }

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
        /* The playlist itself is kept in a static field; the broadcast
         * only carries its ID. */

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is set before sending, so a receiver that calls getLoadedPlaylist gets
            // this playlist.
            setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            mBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        /* The playlist itself is kept in a static field; the broadcast
         * only carries its ID. */

        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            mBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename,
                                String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from mStatus, so every caller sets the status before calling here.
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        mBroadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key,
                            PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it acts while the worker is
        // still busy. The cancel intent still reaches onHandleIntent later, where it does nothing.
        if ( (intent != null)
                && ACTION_CANCEL.equals(intent.getAction()) ) {
            mPlaylistCancelled = true;
            if (mFileStore != null) {
                mFileStore.cancelReason = Playlist.PlaylistFileStore.CancelReason.STOPPED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own cancel
            // steps.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
