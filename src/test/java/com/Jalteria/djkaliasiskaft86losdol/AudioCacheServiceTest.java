/*
 * Tests AudioCacheService against a local HTTP server. Each test runs the IntentServices the
 * service starts by taking their intents from the shadow application and running them with
 * Robolectric. Every local broadcast that matches the filter built in setUp is recorded in got, so
 * tests can check actions, extras and order. The main looper must idle before posted callbacks and
 * broadcasts take effect, which is why idle and await poll it.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import static com.Jalteria.djkaliasiskaft86losdol.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A 20000-byte body, all zeros. Its length is what downloaded files are checked against.
     */
    private static final byte[] TRACK = new byte[20000];
    private final List<Intent> got = new ArrayList<>();
    /**
     * Holds /slow responses partway through the body until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String accept;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Serves TRACK as audio/mpeg; *.html as text/html; /missing* as 404; /slow* stops after
     * 1000 bytes until release.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream out = exchange.getResponseBody();
                // For /slow, 1000 bytes are flushed first and the rest waits up to 10 seconds for
                // release. For other paths the split is 0, so the await returns at once and the
                // whole body is sent.
                int split = path.startsWith("/slow") ? 1000 : 0;
                out.write(TRACK, 0, split);
                out.flush();
                try {
                    release.await(split > 0 ? 10 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(TRACK, split, TRACK.length - split);
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Dropped before registering, so the receiver goes on a fresh manager and not one left by
        // an earlier test.
        dropBroadcastManager();
        IntentFilter filter = new IntentFilter();
        // FileDownloader adds this category to every broadcast, and an intent's categories must
        // all appear in the filter to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {SAVEDCACHE_BROADCAST_ACTION, ALREADYINCACHE_BROADCAST_ACTION,
                DOWNLOADING_BROADCAST_ACTION, DOWNLOADED_BROADCAST_ACTION, DELETED_BROADCAST_ACTION,
                LOADEDCACHE_BROADCAST_ACTION, ERROR_BROADCAST_ACTION, STATUSCHANGE_BROADCAST_ACTION}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // The controller is kept so tests can later send intents through startCommand, or destroy
        // the service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Released before stopping the server so a held handler finishes.
        release.countDown();
        server.stop(0);
        dropBroadcastManager();
    }

    /** The singleton outlives a test, and with it the receivers of the services of that test. */
    private static void dropBroadcastManager() {
        // Clears the support library's singleton through its private field.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Takes the started services up to the first of the class; null when there is none. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            // Intents of other classes that are passed over are consumed and lost.
            intent = shadowOf(app).getNextStartedService();
        } while (null != intent && !intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Runs a started IntentService as Android would; the main looper idles after it. */
    private void runNext(Class<? extends IntentService> cls) {
        Intent intent = next(cls);
        assertNotNull(cls.getName(), intent);
        // The request has finished when this returns, so its broadcasts and files can be checked
        // right after.
        Robolectric.buildIntentService(cls, intent).create().startCommand(0, 1).destroy();
    }

    private String download(String path) {
        String key = url(path);
        // false would mean the service declined the download.
        assertTrue(service.downloadItem(key));
        runNext(FileDownloader.class);
        return key;
    }

    private Intent last(String action) {
        // Searches from the end, so the newest matching broadcast is returned.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (action.equals(got.get(i).getAction())) {
                return got.get(i);
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, sleeping 10 ms between tries, so about 5 seconds. The main looper
        // idles each time so posted results can arrive.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String describe(CacheItem item) {
        // Joins path, size, downloaded flag and status, so items from two maps can be compared as
        // one string.
        return item.path + " " + item.size + " " + item.downloaded + " " + item.status;
    }

    @Test
    public void downloadFetchesTheTrackThenLeavesTheForegroundAndSaves() {
        service.switchCache("c1");
        // Running the loader for a cache with no file yet leaves an empty map.
        runNext(AudioCacheLoader.class);
        String key = download("/track.mp3");
        // The Accept header the service sends for tracks.
        assertEquals("audio/*", accept);
        assertTrue(service.isItemDownloaded(key));
        assertEquals(TRACK.length, new File(service.getItemPath(key)).length());
        // The rename moved the temporary file, so nothing remains at its path.
        assertFalse(new File(service.getItemTempPath(key)).exists());
        List<String> statuses = new ArrayList<>();
        for (Intent intent : got) {
            if (STATUSCHANGE_BROADCAST_ACTION.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        // Exactly three status changes, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(key, last(DOWNLOADING_BROADCAST_ACTION).getStringExtra(EXTRA_FROM_URI));
        assertEquals(service.getItemPath(key), last(DOWNLOADED_BROADCAST_ACTION).getStringExtra(EXTRA_TO_PATH));
        // Foreground ends as soon as the last download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        assertEquals("c1", last(SAVEDCACHE_BROADCAST_ACTION).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("c1").exists());
        // a file already on disk is not fetched again
        assertTrue(service.downloadItem(key));
        idle();
        assertEquals(key, last(ALREADYINCACHE_BROADCAST_ACTION).getStringExtra(EXTRA_FROM_URI));
        assertNull(next(FileDownloader.class));
        // and leaves no foreground behind: the next download still ends it and saves
        download("/other.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
        // The service started another save, after the download that followed the answer from
        // cache.
        assertNotNull(next(AudioCacheSaver.class));
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFileAndNoNetworkStartsNothing() {
        // One case is rejected for its type (text/html) and one for its HTTP 404 status.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String key = download(path);
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).status);
            assertFalse(service.isItemDownloaded(key));
            assertEquals(key, last(ERROR_BROADCAST_ACTION).getStringExtra(EXTRA_FILE));
            assertTrue(last(ERROR_BROADCAST_ACTION).getStringExtra(EXTRA_ERROR_MESSAGE).contains(key));
            assertFalse(new File(service.getItemPath(key)).exists());
            assertFalse(new File(service.getItemTempPath(key)).exists());
        }
        // With no active network, NetworkUtils.isAvailable is false and downloadItem refuses.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(url("/track.mp3")));
        assertNull(next(FileDownloader.class));
    }

    @Test
    public void cancelStopsTheRunningDownloadAtOnceAndRemovesThePartialFile() throws Exception {
        String key = url("/slow.mp3");
        assertTrue(service.downloadItem(key));
        // a plain Service run: onStartCommand queues the request for the downloader's own thread
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows progress, which means the first 1000 bytes have been
        // read and the server is now holding the rest.
        await(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return null != notification && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        File temp = new File(service.getItemTempPath(key));
        assertTrue(temp.exists());
        service.cancelDownload(key);
        // Delivers the cancel to the same instance. Its onStartCommand marks the URI at once,
        // while the worker is still blocked in read.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // Lets the blocked read return so the loop can see the mark and stop.
        release.countDown();
        await(() -> service.getItem(key).status == CacheItem.Status.CANCELLED);
        assertFalse(temp.exists());
        assertFalse(new File(service.getItemPath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stops the downloader's worker thread.
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String key = download("/track.mp3");
        File file = new File(service.getItemPath(key));
        // The delete runs in the background, so the test waits for its broadcast.
        controller.withIntent(new Intent(app, AudioCacheService.class).setAction(ACTION_DELETE)
                .putExtra(EXTRA_FROM_URI, key)).startCommand(0, 2);
        await(() -> null != last(DELETED_BROADCAST_ACTION));
        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);
        // a non-empty folder in place of the file cannot be deleted
        String other = download("/other.mp3");
        File folder = new File(service.getItemPath(other));
        // A non-empty folder at the item's path makes File.delete fail.
        assertTrue(folder.delete() && new File(folder, "x").mkdirs());
        assertTrue(service.deleteItem(other));
        await(() -> null != last(ERROR_BROADCAST_ACTION));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last(ERROR_BROADCAST_ACTION).getStringExtra(EXTRA_ERROR_MESSAGE));
        // A failed delete leaves the item marked as downloaded.
        assertTrue(service.isItemDownloaded(other));
    }

    @Test
    public void savedCacheLoadsBackEqualAndACleanMapIsNotSavedAgain() throws Exception {
        service.switchCache("c4");
        runNext(AudioCacheLoader.class);
        // Loading a cache with no file broadcasts an error.
        assertNotNull(last(ERROR_BROADCAST_ACTION)); // no file yet
        String key = download("/track.mp3");
        runNext(AudioCacheSaver.class);
        Thread.sleep(5); // a change in the millisecond of the save counts as saved
        // A change after the save makes the map count as changed.
        service.setItemSizeAndStatus("k", 7, CacheItem.Status.CANCELLED);
        Intent save = new Intent(app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE)
                .putExtra(EXTRA_FILENAME, "c4").putExtra(EXTRA_ONLY_IF_CHANGED, true);
        // The first only-if-changed save starts a saver. The second, after that save has run,
        // starts none.
        controller.withIntent(save).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        controller.withIntent(save).startCommand(0, 3);
        assertNull(next(AudioCacheSaver.class));
        String before = describe(service.getItem(key)) + describe(service.getItem("k"));
        controller.destroy();
        // Clears c4 from the registry so the fresh service reads c4 from its file rather than from
        // memory.
        AudioCacheService.registerCache("c4", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("c4");
        runNext(AudioCacheLoader.class);
        assertEquals("c4", last(LOADEDCACHE_BROADCAST_ACTION).getStringExtra(EXTRA_FILENAME));
        // The downloaded item and the cancelled one both come back unchanged.
        assertEquals(before, describe(fresh.getItem(key)) + describe(fresh.getItem("k")));
    }

    @Test
    public void switchCacheSavesTheCurrentMapAndAdoptsTheOther() {
        service.switchCache("s-a");
        runNext(AudioCacheLoader.class);
        // A new item changes s-a, so switching away saves it first.
        service.setItemStatus("k", CacheItem.Status.READY);
        service.switchCache("s-b");
        runNext(AudioCacheSaver.class);
        assertEquals("s-a", last(SAVEDCACHE_BROADCAST_ACTION).getStringExtra(EXTRA_FILENAME));
        runNext(AudioCacheLoader.class);
        assertFalse(service.containsItem("k"));
        service.switchCache("s-a");
        // No loader runs here: switching back to s-a finds its map still in memory.
        assertTrue(service.containsItem("k"));
    }

    /** Items gathered before any cache was named carry over, with or without a file to load. */
    @Test
    public void firstSwitchCacheKeepsTheItemsGatheredBefore() throws Exception {
        // An empty map saved under n-saved. n-missing has no file at all.
        new AudioCacheMap(AudioCacheService.defaultCapacity(), null).save(app, "n-saved");
        for (String filename : new String[] {"n-missing", "n-saved"}) {
            AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
            fresh.setItemSizeAndStatus("k", 4321, CacheItem.Status.READY);
            fresh.switchCache(filename);
            runNext(AudioCacheLoader.class);
            // The item set before the first switch survives the load, whether or not the cache
            // file existed.
            assertEquals(4321, fresh.getItem("k").size);
        }
    }

    @Test
    public void mergeFoldsAnotherCacheFileInAndDeletesItOnce() throws Exception {
        service.switchCache("m-other");
        runNext(AudioCacheLoader.class);
        service.setItemSizeAndStatus("k", 3, CacheItem.Status.READY);
        service.switchCache("m-main");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertFalse(service.containsItem("k"));
        // Loads m-other into the current map, then deletes its file in the background.
        service.requestMerge("m-other");
        runNext(AudioCacheLoader.class);
        assertEquals(3, service.getItem("k").size);
        assertEquals("m-other", last(LOADEDCACHE_BROADCAST_ACTION).getStringExtra(EXTRA_FILENAME));
        await(() -> !app.getFileStreamPath("m-other").exists());
        // now recorded as not found
        service.requestMerge("m-other");
        // A second merge of the now-missing file starts no loader.
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedThereByTheUpdater() {
        service.switchCache("u-a");
        runNext(AudioCacheLoader.class);
        String key = url("/track.mp3");
        assertTrue(service.downloadItem(key));
        // The request is taken before switching, so the download finishes while u-b is current and
        // the updater writes the result into u-a's file.
        Intent request = next(FileDownloader.class);
        service.switchCache("u-b");
        Robolectric.buildIntentService(FileDownloader.class, request).create().startCommand(0, 1);
        runNext(AudioCacheUpdater.class);
        assertEquals(key, last(DOWNLOADED_BROADCAST_ACTION).getStringExtra(EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
        // read u-a back from its file, which only the updater wrote
        AudioCacheService.registerCache("u-a", null);
        service.switchCache("u-a");
        runNext(AudioCacheLoader.class);
        assertTrue(service.isItemDownloaded(key));
        assertEquals(TRACK.length, new File(service.getItemPath(key)).length());
    }

    @Test
    public void mapPastItsCapacityDropsTheEldestItemAndDeletesItsFile() throws Exception {
        String key = download("/track.mp3");
        File file = new File(service.getItemPath(key));
        // Adding capacity-many new keys pushes the eldest item, the downloaded track, out of the
        // map.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            service.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        await(() -> null != last(DELETED_BROADCAST_ACTION));
        assertEquals(key, last(DELETED_BROADCAST_ACTION).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.containsItem(key));
        // The earliest new key stays, so only the downloaded track was dropped.
        assertTrue(service.containsItem("k0"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersForItemsAndTakesTheirSettings() {
        // The binder hands back the same service instance.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = download("/track.mp3");
        String path = bound.getItemPath(key);
        assertTrue(bound.containsItem(key) && bound.isItemDownloaded(key));
        assertEquals(bound.getCacheDirectory(), new File(path).getParent());
        // The temporary path is the item path with ".part" appended.
        assertEquals(path + ".part", bound.getItemTempPath(key));
        bound.setItemSizeAndStatus(key, 9, CacheItem.Status.ERROR);
        bound.setItemDownloaded(key, false);
        // Each setter changes only its own fields, leaving the path untouched.
        assertEquals(path + " 9 false ERROR", describe(bound.getItem(key)));
        assertFalse(bound.containsItem("k"));
        // A missing key answers with the empty item's path, the empty string.
        assertEquals("", bound.getItemPath("k"));
    }
}
