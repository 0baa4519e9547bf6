/*
 * Runs DownloadManagerService under Robolectric against a local HttpServer whose responses each
 * test shapes through the static files, cuts and hold fields. A test puts bodies in files and
 * starts the service with an intent, which enqueues the URL and submits a queue run. It then waits
 * on the service's single queue thread through awaitRun and checks item states, MD5s, the bytes
 * written under the cache directory, the posted notifications and the captured log. The service's
 * DownloadManager and current state are static and outlive a test, so emptyQueue resets them,
 * along with the server maps, before each one.
 */
package net.lanvetix.download_manager.service;

import static net.lanvetix.download_manager.service.DownloadManagerService.downloadManager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lanvetix.download_manager.queue.DownloadManager;
import net.lanvetix.download_manager.queue.DownloadManager.DownloadItem;
import net.lanvetix.download_manager.queue.DownloadManager.DownloadItems;
import net.lanvetix.download_manager.queue.DownloadManager.DownloadState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServiceTest {

    /**
     * Base URL of the server, with its trailing slash, set once the server has its port.
     */
    private static String HOST;
    /** What the server serves, by path; "held.bin" sends 64 KiB, then waits for {@link #hold}. */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** A path here is served once only up to the given byte, then the connection drops. */
    private static final Map<String, Integer> cuts = new ConcurrentHashMap<>();
    /**
     * Latch the handler awaits before sending the rest of a body; emptyQueue gives it a count of
     * 0, so only startHeldDownload makes a response wait.
     */
    private static CountDownLatch hold;
    private static HttpServer server;

    private ServiceController<DownloadManagerService> service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into HOST after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a response held on the latch does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Drops the leading slash, so the path "/a.bin" looks up "a.bin".
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = files.get(name);
            if (body == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The declared length is always the full body, so a cut response ends short of it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // remove makes a cut apply to the first request for that path only; a resumed or
                // retried request gets the whole body.
                Integer cut = cuts.remove(name);
                // Bytes sent before waiting: the cut, else 65536 for held.bin, else 0, so an
                // ordinary file goes out whole after the wait.
                int first = cut != null ? cut : name.equals("held.bin") ? 65536 : 0;
                out.write(body, 0, first);
                // Flushing lets the client receive and write these bytes while the response waits.
                out.flush();
                // Throwing ends the exchange with fewer bytes than declared, which the client sees
                // as a dropped connection.
                if (cut != null)
                    throw new IOException("connection dropped");
                try {
                    // Returns at once when the count is 0; for held.bin, once the test counts down
                    // or 20 seconds pass.
                    hold.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, first, body.length - first);
            }
        });
        server.start();
        HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void emptyQueue() {
        // Starts every test from IDLE, the state that runQueue turns into READY.
        DownloadState.setCurrentState(DownloadState.IDLE);
        if (!downloadManager.getItems().isEmpty())
            downloadManager.clearQueue();
        files.clear();
        cuts.clear();
        hold = new CountDownLatch(0);
        // create() runs onCreate, which constructs a new DownloadNotifications and so drops the
        // notification parts left by the previous test.
        service = Robolectric.buildService(DownloadManagerService.class).create();
    }

    private void start(String url, String directory) throws Exception {
        Intent intent = new Intent();
        if (url != null)
            intent.putExtra("url", url);
        if (directory != null)
            intent.putExtra("directory", directory);
        // Calls onStartCommand, which enqueues the url if one is given and submits one queue run;
        // it returns without waiting for that run.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void awaitRun() throws Exception {
        // The queue thread runs tasks one at a time in order, so once this empty task completes,
        // every run submitted before it has ended.
        DownloadManagerService.queueThread.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /** Sets the shared state, as a caller does before a start with no url, and runs the queue again. */
    private void startAgainIn(int state) throws Exception {
        // runQueue only turns IDLE into READY, so a state set here, such as RESUME, is the state
        // that run starts in.
        DownloadState.setCurrentState(state);
        // With no url nothing is enqueued; the start only submits another run.
        start(null, null);
        awaitRun();
    }

    private File cached(String path) {
        // Downloads land under the cache directory, in the item's directory, or at its root when
        // none is given.
        return new File(service.get().getCacheDir(), path);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes depend only on the size, so every run of a test
        // serves the same data.
        new Random(size).nextBytes(data);
        return data;
    }

    private static String md5(byte[] data) throws Exception {
        // Same format as Md5Utils, so the result compares directly with an item's md5.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private Notification notification(int id) {
        // Queue item i is posted under id i + 1, so item 0 is notification 1.
        return shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so assertEquals fails instead of
        // throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static boolean logged(String part) {
        // ShadowLog keeps every Log call made during the test, including those made through
        // Logger.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(part));
    }

    /** Starts held.bin in "maps" and returns once part of it is written. */
    private File startHeldDownload(byte[] body) throws Exception {
        files.put("held.bin", body);
        // A count of 1 makes the server stop after the first 64 KiB of held.bin until the test
        // counts down.
        hold = new CountDownLatch(1);
        start(HOST + "held.bin", "maps");
        File file = cached("maps/held.bin");
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 10 ms, for up to 20 seconds, until the first bytes reach the file; the run
        // is then mid-transfer and blocked on the server.
        while (file.length() == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(file.length() > 0);
        return file;
    }

    @Test
    public void startEnqueuesAndDownloadsEveryItemWithItsMd5() throws Exception {
        byte[] a = bytes(1000001);
        byte[] b = bytes(3000);
        files.put("a.bin", a);
        files.put("b.txt", b);
        start(HOST + "a.bin", "maps");
        // With no directory the service enqueues "", so b.txt is written at the cache root.
        start(HOST + "b.txt", null);
        awaitRun();

        DownloadItem first = DownloadItems.getItemAt(0);
        assertEquals("a.bin", first.filename);
        assertEquals("bin", first.fileType);
        assertEquals(DownloadState.FINISHED, first.state);
        assertEquals(md5(a), first.md5);
        assertTrue(first.finishedTime != null);
        assertArrayEquals(a, Files.readAllBytes(cached("maps/a.bin").toPath()));
        assertEquals("txt", DownloadItems.getItemAt(1).fileType);
        assertArrayEquals(b, Files.readAllBytes(cached("b.txt").toPath()));
        // After the last item the shared state is back to IDLE.
        assertEquals(DownloadState.IDLE, DownloadManager.currentState);
        assertTrue(logged("ADDING to download queue: |maps| " + HOST + "a.bin"));

        Notification shown = notification(1);
        assertEquals("Download Complete!", text(shown));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("MD5: " + md5(a)));
        // post joins the FINISHED state and the "100.0%" progress text with " | ".
        assertEquals("FINISHED | 100.0%", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void fileAlreadyThereIsFinishedWithoutDownloading() throws Exception {
        files.put("a.bin", bytes(5000));
        // The cached copy differs from the 5000 served bytes, so its MD5 and unchanged content
        // show that no download replaced it.
        byte[] existing = bytes(10);
        cached("maps").mkdirs();
        Files.write(cached("maps/a.bin").toPath(), existing);
        start(HOST + "a.bin", "maps");
        awaitRun();

        assertEquals(DownloadState.FINISHED, DownloadItems.getItemAt(0).state);
        assertEquals(md5(existing), DownloadItems.getItemAt(0).md5);
        assertArrayEquals(existing, Files.readAllBytes(cached("maps/a.bin").toPath()));
        assertEquals("File already exists!", text(notification(1)));
        // No ongoing flag means the item's parts were marked completed.
        assertEquals(0, notification(1).flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeAppendsTheRest() throws Exception {
        byte[] body = bytes(300000);
        File file = startHeldDownload(body);
        // The pause is set while the run is blocked on the held response; counting down lets that
        // response go on so the run can end.
        DownloadState.setCurrentState(DownloadState.PAUSED);
        hold.countDown();
        awaitRun();
        assertEquals(DownloadState.PAUSED, DownloadItems.getItemAt(0).state);
        // A length between 0 and the full body shows the pause left a partial file.
        assertTrue(file.length() > 0 && file.length() < body.length);
        assertEquals("Download paused", notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        startAgainIn(DownloadState.RESUME);
        assertEquals(DownloadState.FINISHED, DownloadItems.getItemAt(0).state);
        // The whole body after resuming means the second transfer completed the partial file.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(md5(body), DownloadItems.getItemAt(0).md5);
    }

    @Test
    public void aDroppedConnectionPausesTheItemAndResumeAppendsTheRest() throws Exception {
        byte[] body = bytes(300000);
        files.put("b.bin", body);
        // The first response sends 65536 bytes and drops; the retry is served whole because the
        // cut was removed.
        cuts.put("b.bin", 65536);
        start(HOST + "b.bin", "maps");
        awaitRun();
        // A dropped connection leaves the item PAUSED, not ERROR, so it can be resumed.
        assertEquals(DownloadState.PAUSED, DownloadItems.getItemAt(0).state);

        startAgainIn(DownloadState.RESUME);
        assertArrayEquals(body, Files.readAllBytes(cached("maps/b.bin").toPath()));
        assertEquals(DownloadState.FINISHED, DownloadItems.getItemAt(0).state);
    }

    @Test
    public void aConnectionDroppedBeforeTheFirstByteOfTheNextFileIsNotTakenAsFinished() throws Exception {
        byte[] b = bytes(3000);
        files.put("a.bin", bytes(100));
        files.put("b.bin", b);
        // A cut at 0 sends headers declaring 3000 bytes, then drops before any body byte.
        cuts.put("b.bin", 0);
        // Enqueued directly, without a start, so the run from the next start handles both items.
        downloadManager.enqueue(HOST + "a.bin", "");
        start(HOST + "b.bin", null);
        awaitRun();
        assertEquals(DownloadState.FINISHED, DownloadItems.getItemAt(0).state);
        assertEquals(DownloadState.PAUSED, DownloadItems.getItemAt(1).state);
        // No MD5 means the empty transfer was not taken as a finished file.
        assertNull(DownloadItems.getItemAt(1).md5);

        // started afresh instead of resumed, the paused item is fetched again, not taken as there
        startAgainIn(DownloadState.READY);
        assertEquals(md5(b), DownloadItems.getItemAt(1).md5);
    }

    @Test
    public void stopEndsTheTransferAndTheItemStaysStopped() throws Exception {
        byte[] body = bytes(300000);
        File file = startHeldDownload(body);
        DownloadState.setCurrentState(DownloadState.STOPPED);
        hold.countDown();
        awaitRun();
        assertEquals(DownloadState.STOPPED, DownloadItems.getItemAt(0).state);
        // Less than the full 300000 bytes: the stop ended the transfer early.
        assertTrue(file.length() < 300000);
        assertEquals("Download stopped", notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A READY run picks the stopped item up again and ends with the full body.
        startAgainIn(DownloadState.READY);
        assertEquals(DownloadState.FINISHED, DownloadItems.getItemAt(0).state);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(md5(body), DownloadItems.getItemAt(0).md5);
    }

    @Test
    public void urlWithoutFileNameIsAnError() throws Exception {
        // The path ends in a slash, so the URL has no file name.
        start(HOST + "maps/", null);
        awaitRun();
        // ERROR is left in the shared current state, not only on the item.
        assertEquals(DownloadState.ERROR, DownloadManager.currentState);
        assertEquals("Error: the URL has no file to download.", text(notification(1)));
        assertTrue(logged("no URL FILE found"));
    }

    @Test
    public void unreachableHostIsPassedOverForTheNextItem() throws Exception {
        files.put("a.bin", bytes(100));
        downloadManager.enqueue("http://127.0.0.2/x.bin", "");
        downloadManager.enqueue("http://127.0.0.2/https/x.bin", "");
        start(HOST + "a.bin", null);
        awaitRun();
        assertEquals(DownloadState.ERROR, DownloadItems.getItemAt(0).state);
        // Each failing item gets its own notification, ids 1 and 2.
        assertEquals("Host unreachable: 127.0.0.2 on 80 port.", text(notification(1)));
        assertEquals("Host unreachable: 127.0.0.2 on 80 port.", text(notification(2)));
        // The third item still finishes, since an ERROR item lets the run go on to the next.
        assertEquals(DownloadState.FINISHED, DownloadItems.getItemAt(2).state);
    }

    @Test
    public void nonSuccessStatusIsLoggedWithItsCode() throws Exception {
        start(HOST + "missing.bin", null);
        awaitRun();
        // The server answers 404 because files has no entry for missing.bin.
        assertTrue(logged("Failed with status code: 404"));
        // The item stays READY and no file is created for it.
        assertEquals(DownloadState.READY, DownloadItems.getItemAt(0).state);
        assertFalse(cached("missing.bin").exists());
    }

    @Test
    public void clearQueueIsDeferredWhileDownloadingAndDoneWhenTheQueueRunsEmpty() throws Exception {
        startHeldDownload(bytes(100000));
        // Called while the run is blocked on held.bin, so the item is kept for now.
        downloadManager.clearQueue();
        assertEquals(1, downloadManager.getItems().size());
        hold.countDown();
        awaitRun();
        // The deferred clear happens once the run has worked through the queue.
        assertTrue(downloadManager.getItems().isEmpty());

        downloadManager.enqueue(HOST + "a.bin", "maps");
        // With no run in progress the clear takes effect at once.
        downloadManager.clearQueue();
        assertTrue(downloadManager.getItems().isEmpty());
    }

    @Test
    public void cacheFilesAreClearedAndDeletedOnlyInsideTheCache() throws Exception {
        files.put("a.bin", bytes(100));
        start(HOST + "a.bin", "maps");
        awaitRun();
        // A file beside the cache directory, reached from it as "../keep".
        File outside = new File(service.get().getCacheDir().getParentFile(), "keep/f.txt");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[1]);

        downloadManager.clearDirectory("../keep", service.get());
        assertTrue(outside.exists());
        assertTrue(logged("Cannot clear directory ../keep, it is not inside the cache directory."));
        downloadManager.deleteFileInDirectory("f.txt", "../keep", service.get());
        assertTrue(outside.exists());
        assertTrue(logged("Cannot delete file f.txt, it is not inside the cache directory."));
        downloadManager.deleteFile("");
        assertTrue(logged("Cannot delete file, no filename given."));

        downloadManager.deleteFileInDirectory("a.bin", "maps", service.get());
        assertFalse(cached("maps/a.bin").exists());
        downloadManager.deleteFile("a.bin");
        assertTrue(logged("Cannot delete file a.bin, file does not exist!"));

        cached("maps/sub").mkdirs();
        Files.write(cached("maps/sub/f").toPath(), new byte[1]);
        Files.write(cached("top").toPath(), new byte[1]);
        downloadManager.clearDirectory("maps", service.get());
        // Clearing "maps" removes its files and subdirectories but leaves files elsewhere in the
        // cache.
        assertEquals(0, cached("maps").list().length);
        assertTrue(cached("top").exists());
        // An empty directory name clears the whole cache directory.
        downloadManager.clearDirectory("", service.get());
        assertEquals(0, service.get().getCacheDir().list().length);
    }

    @Test
    public void queueIsQueriedAndLogged() throws Exception {
        downloadManager.enqueue(HOST + "a.bin", "maps");
        downloadManager.enqueue(HOST + "b.txt", "docs");
        // Set by hand so findByState has exactly one match.
        DownloadItems.getItemAt(1).state = DownloadState.FINISHED;

        // Only indexes 0 and 1 exist, so index 2 gives null.
        assertNull(DownloadItems.getItemAt(2));
        assertEquals("b.txt", DownloadItems.findByFilename("b.txt").filename);
        assertNull(DownloadItems.findByFilename("c.txt"));
        assertEquals(Arrays.asList(DownloadItems.getItemAt(0)), DownloadItems.findByDirectory("maps"));
        assertEquals(Arrays.asList(DownloadItems.getItemAt(1)), DownloadItems.findByState(DownloadState.FINISHED));
        assertEquals("RESUME", DownloadState.stateName(DownloadState.RESUME));
        // A number with no name maps to "no state".
        assertEquals("no state", DownloadState.stateName(42));

        // This prefix is 45 characters long.
        String prefix = "/data/user/0/net.lanvetix.download_manager/ca";
        // A 44-character path gives "", 45 plus 11 characters give "...0123456789a", and 45 plus
        // 10 give "0123456789" with no dots.
        DownloadItems.getItemAt(0).path = prefix.substring(0, 44);
        DownloadItems.getItemAt(1).path = prefix.substring(0, 45) + "0123456789a";
        assertEquals("", downloadManager.getItemPath(0));
        assertEquals("...0123456789a", downloadManager.getItemPath(1));
        DownloadItems.getItemAt(1).path = prefix.substring(0, 45) + "0123456789";
        assertEquals("0123456789", downloadManager.getItemPath(1));

        downloadManager.logQueue();
        assertTrue(logged("Download queue item: [id: 1]: dir: docs | filename: b.txt | state: FINISHED"));
        downloadManager.logItem(0);
        assertTrue(logged("Download item: [id: 0]: dir: maps | filename: a.bin | state: READY"));
    }
}
