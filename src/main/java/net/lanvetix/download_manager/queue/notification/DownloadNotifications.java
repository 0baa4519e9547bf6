/*
 * Keeps one notification per queue item and rebuilds it from stored parts on every change. The
 * constructor sets the shared context and manager, creates the low-importance channel and empties
 * the parts map. Each static show, update or set call then fetches or creates the item's Parts,
 * overwrites only its own fields and hands them to post, which builds the whole notification and
 * reposts it under the same id. All state is static, so the constructor must run before any other
 * call. The synchronized methods keep concurrent callers from interleaving their field writes with
 * a post.
 */
package net.lanvetix.download_manager.queue.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.lanvetix.download_manager.queue.DownloadManager.DownloadState;

/**
 * One notification per queue item, under the id that the caller passes (the item id plus one).
 * Each call sets its own part of that item's notification and keeps the parts set before.
 */
public class DownloadNotifications {

    private static final String CHANNEL_ID = "downloads";
    private static Context context;
    private static NotificationManager manager;
    /**
     * Parts by notification id; entries are only dropped all at once, when a new instance is
     * constructed.
     */
    private static final Map<Integer, Parts> notifications = new HashMap<>();

    /**
     * A null field means "not set yet": post leaves a null state or progressText out of the sub
     * text, and hides the progress bar until progressText is set.
     */
    private static class Parts {
        String title = "Download";
        String progressText;
        float progress;
        String message = "";
        String fileInfo = "";
        String state;
        boolean completed;
    }

    public DownloadNotifications(Context context) {
        DownloadNotifications.context = context;
        // A new instance forgets the parts of earlier ones, so an id that was posted before starts
        // again from the defaults.
        notifications.clear();
        manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }

    public DownloadNotifications getInstance() {
        return this;
    }

    /**
     * progress must not be null, since it is unboxed into a float field; text becomes part of the
     * sub text and also turns the bar on in post.
     */
    public static synchronized void showProgress(int type, Float progress, String text, String title, int id) {
        Parts parts = parts(id);
        parts.progress = progress;
        parts.progressText = text;
        parts.title = title;
        post(id, parts);
    }

    public static synchronized void showMessage(int type, String message, int id) {
        Parts parts = parts(id);
        parts.message = message;
        post(id, parts);
    }

    public static synchronized void showFileInfo(File file, int state, String fileType, long size, Date addedTime, Date finishedTime, String md5, int id) {
        Parts parts = parts(id);
        parts.state = DownloadState.stateName(state);
        parts.fileInfo = "File: " + file.getName() + "\nType: " + fileType + "\nSize: " + size + " bytes"
                + "\nAdded: " + addedTime + "\nFinished: " + finishedTime + "\nMD5: " + md5;
        post(id, parts);
    }

    public static synchronized void showError(int type, int id) {
        Parts parts = parts(id);
        // Type 2 gets its own message; any other type is shown by number, so type 5 gives "Error:
        // the download failed (5)."
        parts.message = type == 2 ? "Error: the URL has no file to download." : "Error: the download failed (" + type + ").";
        post(id, parts);
    }

    public static synchronized void updateState(int id, int state) {
        Parts parts = parts(id);
        parts.state = DownloadState.stateName(state);
        post(id, parts);
    }

    public static synchronized void setCompleted(boolean completed, int id) {
        Parts parts = parts(id);
        parts.completed = completed;
        post(id, parts);
    }

    private static Parts parts(int id) {
        return notifications.computeIfAbsent(id, key -> new Parts());
    }

    private static void post(int id, Parts parts) {
        // Joins state and progress text when both are set, so state "FINISHED" and text "100.0%"
        // give "FINISHED | 100.0%"; either one alone is used as it is.
        String subText = parts.state == null ? parts.progressText
                : parts.progressText == null ? parts.state : parts.state + " | " + parts.progressText;
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(parts.completed ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(parts.title)
                .setContentText(parts.message)
                .setSubText(subText)
                .setStyle(new Notification.BigTextStyle().bigText(parts.message + "\n" + parts.fileInfo))
                .setProgress(parts.progressText == null ? 0 : 100, (int) parts.progress, false)
                .setOngoing(!parts.completed)
                .setOnlyAlertOnce(true)
                .build();
        // Reposting under the same id replaces the earlier notification, and setOnlyAlertOnce
        // keeps these repeats from alerting again.
        manager.notify(id, notification);
    }
}
