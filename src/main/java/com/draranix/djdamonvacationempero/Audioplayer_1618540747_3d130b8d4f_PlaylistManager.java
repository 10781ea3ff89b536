/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus and is-helpers can query
 * progress from other components, and broadcastError sends the field's current value. A successful
 * load or expand stores the result in the static current playlist before broadcasting. SAVE, or
 * EXPAND with its save flag, writes that playlist back out. CANCEL is acted on in onStartCommand
 * on the main thread, by setting volatile flags that the worker checks after each long step.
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

public class Audioplayer_1618540747_3d130b8d4f_PlaylistManager extends IntentService {
    public Audioplayer_1618540747_3d130b8d4f_PlaylistManager() {
        super("Audioplayer_1618540747_3d130b8d4f_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.example.mixplayer.Audioplayer_1618540747_3d130b8d4f.PlaylistManager.";
    }

    /**
     * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist, so a
     * saved playlist of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD",
                null, context, Audioplayer_1618540747_3d130b8d4f_PlaylistManager.class);
        intent.putExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.mixplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status last persisted by saveStatus. It falls back to UNKNOWN when no status has
     * been stored yet, and turns a stored name back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.mixplayer.Audioplayer_1618540747_3d130b8d4f.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = Audioplayer_1618540747_3d130b8d4f_PlaylistManager.readStatus(ctxt);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = Audioplayer_1618540747_3d130b8d4f_PlaylistManager.readStatus(ctxt);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = Audioplayer_1618540747_3d130b8d4f_PlaylistManager.readStatus(ctxt);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * The volatile fields are written on one thread and read on the other: the worker sets status
     * and the stores, while onStartCommand and onDestroy read them or set cancelled on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is
     * visible to any getCurrentPlaylist caller in the process.
     */
    private static Playlist current;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running file store is
        // flagged as stopped, and any pending or running expansion is cancelled when the service
        // is torn down.
        if (status != PlaylistStatus.SAVING) {
            if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.cancelReason = Playlist.PlaylistFileStore.CancelReason.STOPPED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // IntentService hands intents to onHandleIntent one at a time, so a CANCEL queued
            // there would only run after the work it should stop. Handling it here lets it reach
            // the task currently running. The intent still goes on to super, and onHandleIntent
            // then ignores it.
            if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.cancelReason = Playlist.PlaylistFileStore.CancelReason.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit, while createLoadIntent always
                // sends 0.
                long maxAge = intent.getLongExtra("com.example.mixplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, so a cancelled request
                    // reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            ((fileStore != null) && fileStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent bintent = new Intent();

                        bintent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast so that a receiver
                        // calling getCurrentPlaylist sees the new one.
                        Audioplayer_1618540747_3d130b8d4f_PlaylistManager.setCurrentPlaylist(playlist);
                        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME", filename);
                        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(bintent);
                    } else {
                        Intent bintent = new Intent();

                        bintent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the reason set inside loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.STATUS", status.name());
                        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(bintent);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each id names a string array resource. The four arrays supply matching
                    // per-track files, titles, descriptions and types, and 0 is used when the
                    // caller leaves an id out.
                    int fileIds = intent.getIntExtra("com.example.mixplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesIds = intent.getIntExtra("com.example.mixplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionIds = intent.getIntExtra("com.example.mixplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeIds = intent.getIntExtra("com.example.mixplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; savePlaylist itself reports ERROR_SAVING for a missing name.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.example.mixplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resourceRef = this.getResources();

                        if (resourceRef != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String files[] = resourceRef.getStringArray(fileIds);
                                String titles[] = resourceRef.getStringArray(titlesIds);
                                String descriptions[] = resourceRef.getStringArray(descriptionIds);
                                String trackTypes[] = resourceRef.getStringArray(trackTypeIds);

                                // carry the playlist's own attributes over to the expanded copy
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.artworkUrl = playlist.artworkUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // addTracks or build runs, and that outcome takes precedence over a built
                    // playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent bintent = new Intent();

                        bintent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1618540747_3d130b8d4f_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        broadcastManager.sendBroadcast(bintent);

                        // Saving comes after the broadcast, so listeners learn of the expansion
                        // before the file write. The save then sends its own PLAYLIST_SAVED or
                        // ERROR broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a new file store kept in the field, so onDestroy and CANCEL can reach it.
     * Success ends in SAVED plus a PLAYLIST_SAVED broadcast; an IOException ends in ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);

            if (fileStore != null) {
                try {
                    fileStore.writePlaylist(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Both copies are updated together: the field feeds the STATUS extra of the broadcasts, and
     * the stored copy feeds readStatus. Call this before broadcastError so the extra carries the
     * new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return current;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        current = playlist;
    }

    /**
     * Returns a playlist only when the file opened and is fresh enough. Otherwise it returns null
     * and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();

        if (fileStore != null) {
            try {
                // The clock is read before opening so the time spent opening does not count
                // towards the age.
                long currentTime = System.currentTimeMillis();

                fileStore.open(this, filename);

                // A cancelled open sets no status here; onHandleIntent sees the cancelled store
                // and reports CANCELLED_LOADING.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    if (fileStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTime - fileStore.timestamp;

                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp two days back
                    // give an age of 172,800,000, so the playlist is STALE and not read. A
                    // timestamp in the future gives a negative age, which also counts as STALE. A
                    // maxAgeMillis of 0 or less skips the check.
                    if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.mixplayer.Audioplayer_1618540747_3d130b8d4f.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must tolerate either
     * extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();

        bintent.setAction(getPrefix() + "broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(bintent);
    }

    private void broadcastSaved(String filename) {
        Intent bintent = new Intent();

        bintent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.example.mixplayer.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bintent);
    }
}
