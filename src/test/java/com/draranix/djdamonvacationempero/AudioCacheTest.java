/*
 * Robolectric tests of the audio cache service against a local HTTP server. setUp starts a server
 * on a free port that answers every path with a 100000-byte body sent in two halves. The body is
 * typed text/html for .html paths and audio/mpeg otherwise, and /slow paths are held between the
 * halves until slowRelease opens. setUp then starts and binds the cache service through Host and
 * records the cache's broadcasts in heard. Each test calls the API, runs the host until an
 * expected broadcast or status appears, and then checks items, files on disk, saved maps and the
 * foreground state.
 */
package com.draranix.djdamonvacationempero;

import static com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus.CANCELLED;
import static com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus.ERROR;
import static com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus.QUEUED;
import static com.draranix.djdamonvacationempero.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the actions, broadcasts and extras the tests build.
     */
    private static final String P = "com.draranix.djdamonvacationempero.";
    /**
     * Body length in bytes; a downloaded file must end up exactly this long.
     */
    private static final int SIZE = 100000;

    /**
     * Count 1, so one countDown releases every waiting /slow handler; tearDown opens it so no
     * handler stays blocked after a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;
    private AudioCacheApi api;
    private List<Intent> heard;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The content length is declared up front, so the client is told the full 100000
            // bytes.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                // Flushed so the first half reaches the client before a /slow handler waits, which
                // lets the download start and report DOWNLOADING.
                out.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most 10 seconds and then sends the rest anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
        cache = host.start(new Intent(P + "AudioCache.action.START").setClass(host.app, AudioCacheService.class));
        // onBind is called directly on the started instance; the binder hands back its API.
        api = ((LocalBinder<AudioCacheApi>) cache.onBind(new Intent())).getService();
        heard = host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private List<String> heard(String broadcast) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) {
                String uri = intent.getStringExtra(P + "extra.FROM_URI");
                // Broadcasts about a URL carry FROM_URI, and broadcasts about a cache file carry
                // FILENAME, so one list of strings serves both.
                values.add(uri != null ? uri : intent.getStringExtra(P + "extra.FILENAME"));
            }
        }
        return values;
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name).setClass(host.app, AudioCacheService.class);
    }

    /** Opens the cache file, lets its load end (the file may not exist) and forgets what it heard. */
    private void open(String filename) {
        api.setCurrentFile(filename);
        // Waits until no further service start is queued.
        host.runUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        // Drops what the open produced so the test sees only its own broadcasts.
        heard.clear();
    }

    private String download(String path) {
        String url = base + path;
        // download returns true when it accepts the request.
        assertTrue(api.download(url, false, false, null));
        host.runUntil(() -> heard("DOWNLOADED").contains(url));
        return url;
    }

    @Test
    public void downloadsTwoUrlsThenSavesAndLeavesForeground() throws Exception {
        open("downloads.cache");
        String one = base + "/one.mp3";
        String two = base + "/two.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(api.download(one, false, true, autoplay));
        assertTrue(api.download(two, false, false, null));
        // Right after the request the item is QUEUED, before the worker has reported anything.
        assertEquals(QUEUED, api.getItem(one).status);
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Both downloads and exactly one save of the cache file must be heard.
        host.runUntil(() -> heard("DOWNLOADED").size() == 2 && heard("SAVED").size() == 1);
        for (String url : new String[] {one, two}) {
            assertTrue(heard("DOWNLOADING").contains(url));
            assertEquals(DOWNLOADED, api.getItem(url).status);
            assertTrue(api.getItem(url).cached);
            // The cached file must hold the whole body, both halves.
            assertEquals(SIZE, new File(api.getCacheDirectory(), api.getItemFileName(url)).length());
        }
        // The autoplay PendingIntent passed with the first URL must be the first broadcast sent
        // through the application.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Once nothing is left to download, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Loading the file anew checks that the save reached disk.
        assertTrue(AudioCacheMap.load(host.app, "downloads.cache").isCached(two));
    }

    @Test
    public void cachedUrlIsNotDownloadedAgain() {
        String url = download("/one.mp3");
        assertTrue(api.download(url, false, false, null));
        // A second request for a cached URL is answered with ALREADY_IN_CACHE instead of a new
        // download.
        host.runUntil(() -> heard("ALREADY_IN_CACHE").contains(url));
        assertEquals(READY, api.getItem(url).status);
        // The status stays READY and no downloader start is queued.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() {
        String url = base + "/page.html";
        assertTrue(api.download(url, false, false, null));
        // The server types .html paths as text/html, and the test expects the cache to refuse that
        // answer.
        host.runUntil(() -> api.getItem(url).status == ERROR);
        Intent error = heard.get(heard.size() - 1);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        // The cache's ERROR broadcast names the URL in FILE rather than FROM_URI.
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // No partial file is left behind after the refusal.
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void noNetworkStartsNothing() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and nothing is started or recorded.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(api.download(base + "/one.mp3", false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(cache.isItemCached(base + "/one.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = base + "/slow.mp3";
        assertTrue(api.download(url, false, false, null));
        // Waiting for DOWNLOADING makes the cancel hit a running transfer, since the server is
        // holding back the second half.
        host.runUntil(() -> heard("DOWNLOADING").contains(url));
        api.cancelDownload(url);
        host.runUntil(() -> {
            // Released inside the wait so the blocked read gets data, which is when the worker
            // checks for the cancel.
            slowRelease.countDown();
            return api.getItem(url).status == CANCELLED;
        });
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(api.getItem(url).cached);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = download("/one.mp3");
        String path = cache.getItemPath(url);
        assertTrue(new File(path).exists());
        // DELETE is sent as a service action with the URL in FROM_URI.
        host.start(action("DELETE").putExtra(P + "extra.FROM_URI", url));
        host.runUntil(() -> heard("DELETED").contains(url));
        assertFalse(new File(path).exists());
        assertFalse(api.getItem(url).cached);
    }

    @Test
    public void savedCacheLoadsInANewServiceInstance() {
        open("saved.cache");
        // Size 5 and DOWNLOADED, pinned as well, so there is something to check after the reload.
        api.setItemStatusWithSize("http://host/a.mp3", 5, DOWNLOADED);
        api.setItemPinned("http://host/a.mp3", true);
        host.start(action("SAVE_CACHE"));
        host.runUntil(() -> heard("SAVED").contains("saved.cache"));
        // With ONLY_IF_CHANGED and nothing changed since the last save, no save work is started.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The process is gone: a new service instance and no map in memory.
        cache.onDestroy();
        // Clearing the static map for this file makes the fresh instance read it from disk.
        AudioCacheService.setCacheMap("saved.cache", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("saved.cache");
        // Set before LOADED arrives; the test expects this status to survive the load of the saved
        // file.
        fresh.setItemStatus("http://host/b.mp3", QUEUED);
        host.runUntil(() -> heard("LOADED").contains("saved.cache"));
        assertEquals(5, fresh.getItem("http://host/a.mp3").size);
        assertTrue(fresh.isItemCached("http://host/a.mp3"));
        assertEquals(QUEUED, fresh.getItem("http://host/b.mp3").status);
    }

    @Test
    public void switchingFilesKeepsEachMap() {
        open("first.cache");
        api.setItemPinned("http://host/a.mp3", true);
        // Switching files must save the first map and leave it out of the current one.
        api.setCurrentFile("second.cache");
        host.runUntil(() -> heard("SAVED").contains("first.cache"));
        assertFalse(cache.containsItem("http://host/a.mp3"));
        api.setCurrentFile("first.cache");
        // Switching back restores the first map with its pinned item.
        assertTrue(cache.isItemCached("http://host/a.mp3"));
    }

    @Test
    public void oldCacheFileIsMergedOnceAndDeleted() throws Exception {
        // Limit 10 and no delete listener; the map is saved as the old file to merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("http://host/old.mp3", true);
        old.save(host.app, "old.cache");
        open("current.cache");
        api.mergeAndDeleteFile("old.cache");
        // Waits both for the merge's LOADED broadcast and for the old file to be gone.
        host.runUntil(() -> heard("LOADED").contains("old.cache") && !host.app.getFileStreamPath("old.cache").exists());
        assertTrue(cache.isItemCached("http://host/old.mp3"));
        // A second merge of the file that is now gone starts no service.
        api.mergeAndDeleteFile("old.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        open("a.cache");
        String url = base + "/one.mp3";
        assertTrue(api.download(url, false, false, null));
        // Switching files before the download ends; its result must still be recorded in a.cache.
        api.setCurrentFile("b.cache");
        host.runUntil(() -> heard("DOWNLOADED").contains(url) && shadowOf(cache).isForegroundStopped());
        assertFalse(cache.containsItem(url));
        assertEquals(DOWNLOADED, AudioCacheService.getCacheMap("a.cache").getStatus(url));
        assertTrue(AudioCacheMap.load(host.app, "a.cache").isCached(url));
    }

    @Test
    public void mapPastItsLimitDropsLeastRecentlyUsed() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Limit 2; the listener records each deleted URL together with its delete result.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        new File(map.getDirectory()).mkdirs();
        // u1 is read after each insert, so it stays most recently used: after u1 and u2 are added,
        // reading u1 leaves u2 least recent, and adding u3 evicts u2.
        for (String url : new String[] {"u1", "u2", "u3"}) {
            map.setFileName(url, url);
            assertTrue(new File(map.getPath(url)).createNewFile());
            map.getItem("u1");
        }
        // Exactly one eviction, of u2, and its file delete succeeded.
        assertEquals("[u2 true]", deleted.toString());
        assertFalse(new File(map.getDirectory(), "u2").exists());
        assertTrue(map.contains("u1"));
        assertFalse(map.contains("u2"));
    }
}
