package net.lanvetix.download_manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanvetix.download_manager.queue.DownloadManager;
import net.lanvetix.download_manager.queue.DownloadManager.DownloadItem;
import net.lanvetix.download_manager.queue.DownloadManager.DownloadState;
import net.lanvetix.download_manager.queue.notification.DownloadNotifications;
import net.lanvetix.download_manager.queue.util.Logger;

/**
 * Starts the download queue. A start with the extra "url" (and "directory") enqueues that URL;
 * every start then runs the queue on one background thread, one item after another.
 */
public class DownloadManagerService extends Service {

    private static final String TAG = DownloadManagerService.class.getSimpleName();

    public static Logger logger = new Logger();
    public static DownloadNotifications notifications;
    /** The one DownloadManager that the service drives; callers pause, clear and query through it. */
    public static final DownloadManager downloadManager = new DownloadManager();
    /** One thread, so two starts never download at once. */
    static final ExecutorService queueThread = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        notifications = new DownloadNotifications(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url != null) {
            String directory = intent.getStringExtra("directory");
            downloadManager.enqueue(url, directory == null ? "" : directory);
        }
        queueThread.execute(this::runQueue);
        return START_NOT_STICKY;
    }

    private void runQueue() {
        try {
            // startDownload does nothing while IDLE, the state before the first run and after the
            // queue ran empty.
            if (DownloadManager.currentState == DownloadState.IDLE)
                DownloadState.setCurrentState(DownloadState.READY);
            do {
                downloadManager.startDownload(this);
            } while (hasNextDownload());
        } catch (Exception e) {
            logger.log(Log.ERROR, TAG, "<Error>: Download failed: " + e);
        }
    }

    /**
     * False once the queue is idle, paused or stopped, or when the item just tried failed and
     * would be picked again.
     */
    private boolean hasNextDownload() {
        int state = DownloadManager.currentState;
        ArrayList<DownloadItem> items = downloadManager.getItems();
        if (items.isEmpty() || state == DownloadState.IDLE || state == DownloadState.PAUSED || state == DownloadState.STOPPED)
            return false;
        int itemState = items.get(downloadManager.currentIndex).state;
        return itemState == DownloadState.FINISHED || itemState == DownloadState.ERROR;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
