/*
 * Fetches the comma-separated URLs from the system property url through DownloadManagerService
 * under Robolectric, then prints the queue, the files written and the notifications. Each URL is a
 * separate start and so a separate submitted run, and one empty task on the queue thread then
 * waits for all of them.
 */
package net.lanvetix.download_manager.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: mvn -q test -Dtest=ServiceExample -Durl=http://127.0.0.1:8000/a.bin,http://127.0.0.1:8000/b.bin -Ddirectory=maps
 * Starts DownloadManagerService once per URL, waits for the queue's run, then prints the log and
 * each notification that the service posted.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void run() throws Exception {
        String urls = System.getProperty("url");
        if (urls == null)
            throw new IllegalArgumentException("Give the files to fetch: -Durl=http://127.0.0.1/a.bin,...");
        // Sends Log output, including the service's queue log, to standard output.
        ShadowLog.stream = System.out;
        ServiceController<DownloadManagerService> controller = Robolectric.buildService(DownloadManagerService.class).create();
        // Counts starts; with the queue empty at first, item i is notification i + 1, so ids 1 to
        // startId cover every enqueued item.
        int startId = 0;
        for (String url : urls.split(",")) {
            Intent intent = new Intent().putExtra("url", url);
            if (System.getProperty("directory") != null)
                intent.putExtra("directory", System.getProperty("directory"));
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs finish in submission order on the one queue thread, so this empty task returns only
        // after all of them, or fails after ten minutes.
        DownloadManagerService.queueThread.submit(() -> { }).get(10, TimeUnit.MINUTES);
        DownloadManagerService.downloadManager.logQueue();
        // The folder the service writes to: the cache directory plus the given directory, or the
        // cache root when none is given.
        File folder = new File(controller.get().getCacheDir(), System.getProperty("directory", ""));
        for (File file : folder.listFiles())
            System.out.println("In " + folder + ": " + file.getName() + " (" + file.length() + " bytes)");

        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        for (int id = 1; id <= startId; id++) {
            Notification notification = shadowOf(manager).getNotification(id);
            // An id with no posted notification is skipped.
            if (notification == null)
                continue;
            Bundle extras = notification.extras;
            // Prints the title, the sub text with state and progress, progress against its max,
            // and the big text with message and file info.
            System.out.println("\nNotification " + id + ": " + extras.get(Notification.EXTRA_TITLE)
                    + " [" + extras.get(Notification.EXTRA_SUB_TEXT) + "] progress "
                    + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                    + "\n" + extras.get(Notification.EXTRA_BIG_TEXT));
        }
    }
}
