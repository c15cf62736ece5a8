/*
 * Robolectric tests of the audio cache service and the file downloader it uses, driven by start
 * intents against a local HTTP server. Before each test the server is given fixed files. The test
 * then sends AudioCache or FileDownloader actions through ServiceHost and checks the resulting
 * files, cache status and broadcasts. Covered are caching, re-use, interrupted downloads, refused
 * content types, bad parameters, cancelling, deletion, saving and reloading the cache, and the
 * no-network case. The server stops after each test.
 */
package com.mivorio.dev137436.app216468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions, broadcasts and extras are all this package prefix plus a suffix, matching the names
     * used by the code under test.
     */
    private static final String P = "com.mivorio.dev137436.app216468.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";

    private final ServiceHost host = new ServiceHost();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer();
        // Bodies of zeros whose sizes the tests check: 20000 and 3000 bytes.
        server.serve("/a.mp3", "audio/mpeg", new byte[20000]);
        server.serve("/b.mp3", "audio/mpeg", new byte[3000]);
        // Sent as text/html, which download() lists as unacceptable.
        server.serve("/page.mp3", "text/html", "<html></html>".getBytes());
        // About 200000 bytes in 1000-byte pieces with 50 ms pauses, roughly ten seconds in all, so
        // a cancel can arrive mid-transfer.
        server.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void cache(String action, String fromUri) {
        host.start(new Intent(host.app, AudioCacheService.class).setAction(P + "AudioCache.action." + action).putExtra(FROM_URI, fromUri));
    }

    private AudioCacheService cacheService() {
        return host.get(AudioCacheService.class);
    }

    private Intent download(String fromUri, String toPath) {
        // Goes straight to FileDownloader, with text/html refused, and bypasses the cache service.
        return new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, fromUri).putExtra(TO_PATH, toPath)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private String message(String action) {
        List<Intent> sent = host.broadcasts(P + "FileDownloader.broadcast." + action);
        // The error message of the latest broadcast with this action.
        return sent.get(sent.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE");
    }

    @Test
    public void downloadsLandInTheCacheFolder() {
        String a = server.url("/a.mp3"), b = server.url("/b.mp3");
        cache("DOWNLOAD", a);
        cache("DOWNLOAD", b);
        AudioCacheService service = cacheService();
        File folder = new File(host.app.getFilesDir(), "audio_cache");
        assertEquals(folder.getPath(), service.getAudioCacheDir());
        for (String uri : new String[] {a, b}) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getStatus(uri));
            File file = new File(service.getFilePath(uri));
            assertEquals(folder, file.getParentFile());
            assertTrue(file.exists());
        }
        assertEquals(20000, new File(service.getFilePath(a)).length());
        List<Intent> downloading = host.broadcasts(P + "AudioCache.broadcast.DOWNLOADING");
        List<Intent> downloaded = host.broadcasts(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(2, downloading.size());
        assertEquals(2, downloaded.size());
        // Broadcasts come in request order: index 0 belongs to a, index 1 to b.
        assertEquals(service.getFilePath(a), downloading.get(0).getStringExtra(TO_PATH));
        assertEquals(service.getFilePath(b), downloaded.get(1).getStringExtra(TO_PATH));
        List<Intent> progress = host.broadcasts(P + "FileDownloader.broadcast.PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        // The last progress broadcast is the end of b, at 3000 of 3000 bytes.
        assertEquals(3000, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // Asking again for a cached file answers ALREADY_IN_CACHE with the same path and starts no
        // service.
        cache("DOWNLOAD", a);
        List<Intent> already = host.broadcasts(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(a), already.get(0).getStringExtra(TO_PATH));
        assertNull(shadowOf(host.app).getNextStartedService());

        // A body cut off part-way leaves no file, so the next DOWNLOAD fetches it again.
        AtomicInteger requests = new AtomicInteger();
        server.handle("/cut.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[5000]);
            out.flush();
            // Only the first request breaks after 5000 bytes; the second completes the body.
            if (requests.incrementAndGet() == 1) {
                throw new IOException("connection dropped");
            }
            out.close();
        });
        String cut = server.url("/cut.mp3");
        cache("DOWNLOAD", cut);
        assertEquals(CacheItem.ItemStatus.ERROR, service.getStatus(cut));
        assertFalse(new File(service.getFilePath(cut)).exists());
        cache("DOWNLOAD", cut);
        // Two server hits show that the second DOWNLOAD fetched the file again rather than keeping
        // the failed entry.
        assertEquals(2, requests.get());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getStatus(cut));
    }

    @Test
    public void downloaderRefusesAndCancels() throws Exception {
        String dest = new File(host.app.getFilesDir(), "x.mp3").getPath();
        host.start(download(server.url("/page.mp3"), dest));
        // Each bad request answers ERROR: a refused content type, an unknown scheme named in the
        // message, and a missing TO_PATH; none of them reports DOWNLOADED.
        assertEquals("Unacceptable content-type.", message("ERROR"));
        host.start(download("nothing://here", dest));
        assertTrue(message("ERROR").contains("nothing"));
        host.start(new Intent(host.app, FileDownloader.class).putExtra(FROM_URI, server.url("/a.mp3")));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), message("ERROR"));
        assertTrue(host.broadcasts(P + "FileDownloader.broadcast.DOWNLOADED").isEmpty());

        // The slow download is delivered by hand, so its service instance and start id can be
        // kept.
        host.app.startService(download(server.url("/slow.mp3"), dest));
        FileDownloader downloader = (FileDownloader) host.deliverNext();
        int id = host.lastStartId;
        // Waiting for the first progress makes sure the cancel lands during the transfer.
        host.await(() -> !host.broadcasts(P + "FileDownloader.broadcast.PROGRESS").isEmpty());
        host.app.startService(new Intent(host.app, FileDownloader.class).setAction(P + "FileDownloader.action.CANCEL"));
        host.deliverNext();
        host.stop(FileDownloader.class);
        // The downloader must stop itself with the download's start id once the cancel takes
        // effect.
        host.await(() -> shadowOf(downloader).getStopSelfId() == id);
        assertFalse(host.broadcasts(P + "FileDownloader.broadcast.CANCELLED").isEmpty());
        assertTrue(host.broadcasts(P + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
        // A cancelled download leaves no file at the destination.
        assertFalse(new File(dest).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String a = server.url("/a.mp3");
        cache("DOWNLOAD", a);
        File file = new File(cacheService().getFilePath(a));
        cache("DELETE", a);
        host.await(() -> !host.broadcasts(P + "AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(cacheService().isCached(a));
        // After a delete the entry is no longer cached and its status is back to READY.
        assertEquals(CacheItem.ItemStatus.READY, cacheService().getStatus(a));

        // A delete that ends after the service is destroyed still reports the file deleted.
        String b = server.url("/b.mp3");
        cache("DOWNLOAD", b);
        File other = new File(cacheService().getFilePath(b));
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is held in a list, so the delete's background step runs only after the
        // service has been stopped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        cache("DELETE", b);
        host.stop(AudioCacheService.class);
        held.forEach(Runnable::run);
        // Two DELETED broadcasts: one from the first delete, and one sent after the service ended.
        host.await(() -> host.broadcasts(P + "AudioCache.broadcast.DELETED").size() == 2);
        assertFalse(other.exists());
    }

    @Test
    public void savedCacheLoadsInANewService() {
        String a = server.url("/a.mp3");
        cache("DOWNLOAD", a);
        String path = cacheService().getFilePath(a);
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE"));
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(P + "AudioCache.action.LOAD_CACHE"));
        host.deliverNext();
        // Both intents reach the service before the saver has run.
        host.deliverNext();
        // The load waits for the save: only the saver was started.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.start(save);
        // Running the saver lets the save finish and the waiting load go ahead, each reported
        // once.
        assertEquals(1, host.broadcasts(P + "AudioCache.broadcast.SAVED").size());
        assertEquals(1, host.broadcasts(P + "AudioCache.broadcast.LOADED").size());

        host.stop(AudioCacheService.class);
        // The stopped service saves once more; the new one loads after that save.
        host.settle();
        // LOAD_CACHE with no URI; the new instance must find a with its old path and status.
        cache("LOAD_CACHE", null);
        AudioCacheService fresh = cacheService();
        assertEquals(2, host.broadcasts(P + "AudioCache.broadcast.LOADED").size());
        assertTrue(fresh.isCached(a));
        assertEquals(path, fresh.getFilePath(a));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, fresh.getStatus(a));
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, DOWNLOAD must neither reach the downloader nor add an entry.
        shadowOf(manager).setActiveNetworkInfo(null);
        cache("DOWNLOAD", server.url("/a.mp3"));
        assertTrue(host.broadcasts(P + "FileDownloader.broadcast.DOWNLOADING").isEmpty());
        assertFalse(cacheService().contains(server.url("/a.mp3")));
    }
}
