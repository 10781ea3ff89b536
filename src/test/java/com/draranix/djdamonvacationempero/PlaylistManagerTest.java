/*
 * Runs one suite against each of three playlist manager services. Each service has its own action
 * and broadcast prefix, its own extra-key prefix and static accessors for its status and current
 * playlist. Tests drive a service only through intents started by Host, then wait until the
 * broadcast they expect is the latest one heard. They then compare the status the manager reports.
 * setUp makes a new Host, listens for the five broadcast actions and clears the static current
 * playlist, so no playlist carries over from an earlier test.
 */
package com.draranix.djdamonvacationempero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each of the three playlist managers, started by its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each run is named after its first parameter, the manager class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives, in constructor order: service class, action and broadcast prefix, extra
        // prefix, status reader, current-playlist getter and current-playlist setter.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1618538401_39256b136d_PlaylistManager.class,
                    "com.draranix.djdamonvacationempero.Audioplayer_1618538401_39256b136d.PlaylistManager.",
                    "com.draranix.djdamonvacationempero.PlaylistManager.extra.",
                    (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1618538401_39256b136d_PlaylistManager::readStatus,
                    (Supplier<Playlist>) Audioplayer_1618538401_39256b136d_PlaylistManager::getLoadedPlaylist,
                    (Consumer<Playlist>) Audioplayer_1618538401_39256b136d_PlaylistManager::setLoadedPlaylist},
            {Audioplayer_1618540428_e5996c90b0_PlaylistManager.class,
                    "com.example.musicapp.Audioplayer_1618540428_e5996c90b0.PlaylistManager.",
                    "com.example.musicapp.PlaylistManager.extra.",
                    (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1618540428_e5996c90b0_PlaylistManager::getStatus,
                    (Supplier<Playlist>) Audioplayer_1618540428_e5996c90b0_PlaylistManager::getCurrentPlaylist,
                    (Consumer<Playlist>) Audioplayer_1618540428_e5996c90b0_PlaylistManager::setCurrentPlaylist},
            {Audioplayer_1618540747_3d130b8d4f_PlaylistManager.class,
                    "com.example.mixplayer.Audioplayer_1618540747_3d130b8d4f.PlaylistManager.",
                    "com.example.mixplayer.PlaylistManager.extra.",
                    (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1618540747_3d130b8d4f_PlaylistManager::readStatus,
                    (Supplier<Playlist>) Audioplayer_1618540747_3d130b8d4f_PlaylistManager::getCurrentPlaylist,
                    (Consumer<Playlist>) Audioplayer_1618540747_3d130b8d4f_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final Class<?> manager;
    private final String prefix;
    private final String extra;
    /**
     * Status the manager keeps, read through the application context.
     */
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private Host host;
    /**
     * Live list filled by the receiver from listen and cleared before each run.
     */
    private List<Intent> heard;

    public PlaylistManagerTest(Class<?> manager, String prefix, String extra, Function<ContextWrapper, PlaylistStatus> status,
                               Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void setUp() {
        host = new Host();
        heard = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The current playlist is static, so without this a playlist set by an earlier test would
        // still be loaded.
        setCurrent.accept(null);
    }

    private Intent intent(String action, String filename) {
        // For example, LOAD becomes prefix + "action.LOAD" with the filename under extra +
        // "FILENAME". The explicit class lets Host.start find the service.
        return new Intent(prefix + "action." + action).setClass(host.app, manager).putExtra(extra + "FILENAME", filename);
    }

    /** Starts the intent and waits for its last broadcast; checks that broadcast and the status kept. */
    private Intent run(Intent intent, String broadcast, PlaylistStatus expected) {
        // Cleared so the wait looks only at broadcasts caused by this intent.
        heard.clear();
        host.start(intent);
        // Waits on the last broadcast, not the first, because one intent can send several. An
        // EXPAND that also saves sends PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        host.runUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1).getAction().equals(prefix + "broadcast." + broadcast));
        assertEquals(expected, status.apply(host.app));
        return heard.get(heard.size() - 1);
    }

    private Intent expand(String filename) {
        // Passes the resource IDs of the four parallel track arrays and asks for a save once
        // expanding is done.
        return intent("EXPAND", filename).putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extra + "FILES_RES_ID", R.array.track_files).putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void expandsSavesAndLoadsBack() {
        setCurrent.accept(new Playlist("mix", "The Mix"));
        // The save is the last broadcast, and the expand must be the first.
        run(expand("mix.playlist"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals("mix", heard.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        // Expanding fills the playlist from the three entries of the track arrays.
        assertEquals(3, current.get().tracks.size());
        // The audio service must hold the very same object, not a copy.
        assertSame(current.get(), AudioService.playlist);

        // Clearing the in-memory playlist makes the LOAD come from the saved file.
        setCurrent.accept(null);
        Intent loaded = run(intent("LOAD", "mix.playlist"), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("mix", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist p = current.get();
        assertSame(p, AudioService.playlist);
        assertEquals("The Mix", p.title);
        // The third entry is the stream track. Its title, URL and type must survive the save and
        // load round trip.
        assertEquals("Live Radio", p.tracks.get(2).title);
        assertEquals("https://stream.example.com/live", p.tracks.get(2).url);
        assertEquals("stream", p.tracks.get(2).type);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        // With no current playlist, a save must report ERROR and ERROR_SAVING.
        run(intent("SAVE", "none.playlist"), "ERROR", PlaylistStatus.ERROR_SAVING);
        setCurrent.accept(new Playlist("p", "P"));
        run(intent("SAVE", "p.playlist"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // The file lands in the app's private files directory under the given name.
        assertEquals(true, host.app.getFileStreamPath("p.playlist").exists());
    }

    @Test
    public void loadThatFindsNothingSaysWhy() throws Exception {
        Intent missing = run(intent("LOAD", "missing.playlist"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // The STATUS extra carries the status's name as text.
        assertEquals("NOT_FOUND", missing.getStringExtra(extra + "STATUS"));
        // An empty filename must give ERROR, not PLAYLIST_NOT_LOADED.
        run(intent("LOAD", ""), "ERROR", PlaylistStatus.ERROR_LOADING);

        setCurrent.accept(new Playlist("old", "Old"));
        run(intent("SAVE", "old.playlist"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // The file is now at least 20 ms old. Against the 10 ms limit below, 20 > 10, so the load
        // must report STALE.
        Thread.sleep(20);
        Intent stale = run(intent("LOAD", "old.playlist").putExtra(extra + "MAX_AGE_MILLISECS", 10L),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals("STALE", stale.getStringExtra(extra + "STATUS"));

        // With unparseable content, the file is found, so the broadcast is PLAYLIST_NOT_LOADED,
        // but the status is ERROR_LOADING.
        Files.write(host.app.getFileStreamPath("old.playlist").toPath(), "not json".getBytes());
        run(intent("LOAD", "old.playlist"), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        // setUp left no current playlist, so expanding has nothing to fill. The error carries no
        // playlist ID and nothing becomes current.
        Intent error = run(expand("x.playlist"), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertNull(error.getStringExtra(extra + "PLAYLIST_ID"));
        assertNull(current.get());
    }

    /** The playlist file is a pipe, so the load waits in it until the test writes. */
    @Test
    public void cancelWinsOverARunningLoad() throws Exception {
        setCurrent.accept(new Playlist("c", "C"));
        run(intent("SAVE", "c.playlist"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // A valid saved playlist, written into the pipe later, so the load would succeed if the
        // cancel did not win.
        byte[] saved = Files.readAllBytes(host.app.getFileStreamPath("c.playlist").toPath());
        File pipe = host.app.getFileStreamPath("pipe.playlist");
        // mkfifo must exist on the machine running the tests. Opening a named pipe for reading
        // blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        heard.clear();
        host.start(intent("LOAD", "pipe.playlist"));
        // LOADING means the load has begun and is waiting on the pipe.
        host.runUntil(() -> status.apply(host.app) == PlaylistStatus.LOADING);
        host.start(new Intent(prefix + "action.CANCEL").setClass(host.app, manager));
        // Opening the pipe for writing frees the blocked reader only after the cancel has been
        // delivered.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(saved);
        }
        host.runUntil(() -> !heard.isEmpty());
        // The first broadcast heard must be the cancellation, not PLAYLIST_LOADED.
        assertEquals(prefix + "broadcast.ERROR", heard.get(0).getAction());
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(host.app));
    }
}
