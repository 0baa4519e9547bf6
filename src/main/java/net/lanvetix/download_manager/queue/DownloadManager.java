/*
 * Keeps a queue of URL downloads and, on each startDownload call, fetches one of them with OkHttp
 * into a subfolder of the app cache directory, with pause, stop and resume by byte offset.
 * startDownload picks the first item that is not FINISHED or ERROR through selectNextDownload,
 * checks its URL and host, opens the request and hands the body stream to downloadStream. The
 * queue list, the cache root and currentState are static, so every DownloadManager instance and
 * the nested DownloadItems and DownloadState helpers work on the same queue and state.
 * downloadStream reads currentState on every chunk, so setting PAUSED or STOPPED through
 * DownloadState ends a running transfer, and the kept offset lets a later startDownload continue
 * it.
 */
package net.lanvetix.download_manager.queue;

import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.lanvetix.download_manager.service.DownloadManagerService;
import net.lanvetix.download_manager.queue.notification.DownloadNotifications;
import net.lanvetix.download_manager.queue.util.Md5Utils;
import net.lanvetix.download_manager.queue.util.NetworkUtils;

public class DownloadManager {

    private String TAG = DownloadManager.class.getSimpleName();
    /**
     * Subfolder under the cache root used by deleteFile and downloadStream; clearDirectory (for a
     * non-empty name), deleteFileInDirectory and selectNextDownload overwrite it, so deleteFile
     * acts in whichever folder was set last.
     */
    private String currentDirectory;

    private OkHttpClient client = new OkHttpClient();

    /**
     * Shared by all instances and written both directly and through DownloadState.setCurrentState;
     * downloadStream re-reads it before writing each chunk.
     */
    public static int currentState = DownloadState.IDLE;

    private boolean appendMode = false ;
    /**
     * Bytes written so far for the current item; startDownload skips this many response bytes
     * before writing, and downloadStream resets it only when a transfer ends outside PAUSED,
     * RESUME and ERROR.
     */
    private long bytesDownloaded = 0 ;
    private long totalSize;
    /**
     * Cache root, assigned only in startDownload from Context.getCacheDir; every containment check
     * and target path is built under it.
     */
    private static File cacheDirectory;
    private Float progress = 0f;
    private String url;
    private DownloadManager instance;

    private static ArrayList<DownloadItem> items = new ArrayList<>();
    /**
     * Next id to hand out; enqueue also reads the new item back at this index, so it must equal
     * the list size before each add, which clearQueue keeps by resetting both together.
     */
    private int itemCount = 0;
    /**
     * Index of the item being worked on, set by selectNextDownload; state updates and
     * notifications during a transfer go to this item.
     */
    public int currentIndex = 0;
    private boolean logProgress = false;
    private boolean logQueueOnNext = false;
    private boolean debug = false;
    /**
     * Set when clearQueue is refused; selectNextDownload retries the clear once it finds no item
     * left to download.
     */
    private boolean clearPending = false;

    /**
     * Empties the cache root, or the named subfolder of it, but keeps the folder itself; a
     * non-empty targetDir also becomes currentDirectory for later deleteFile calls.
     */
    public void clearDirectory(String targetDir, Context context) {
        File[] finalFileList;
        File cacheRoot;

        if(targetDir != null && !targetDir.isEmpty()) {
            currentDirectory = targetDir;
            cacheRoot = new File(cacheDirectory + File.separator + currentDirectory);
        }
        else
            cacheRoot = new File(cacheDirectory.toString());
        // Canonical paths are compared, so a name such as "../x" that resolves outside the cache
        // root is refused before anything is deleted.
        if (!isInCacheDirectory(cacheRoot)) {
            DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error>: Cannot clear directory " + targetDir + ", it is not inside the cache directory.");
            return;
        }
        // A missing folder, or a plain file at that path, is left alone without a message.
        if (cacheRoot.exists()) {
            if (cacheRoot.isDirectory()) {
                finalFileList = cacheRoot.listFiles();

                // Goes two levels deep: the direct entries of each subfolder are deleted, then the
                // subfolder itself; File.delete returns false for a folder that still has
                // contents, so anything nested deeper stays.
                for (File currentFile : finalFileList) {
                    if (currentFile.isDirectory()) {
                        DownloadManagerService.logger.log(Log.DEBUG, TAG, "Current directory: " + currentFile);

                        String[] files = currentFile.list();
                        DownloadManagerService.logger.log(Log.DEBUG, TAG, "File list: ");

                        for (int j = 0; j < files.length; j++) {
                            DownloadManagerService.logger.log(Log.DEBUG, TAG, "Deleting file["+ currentFile + "]: " + files[j]);
                            new File(currentFile, files[j]).delete();
                        }
                        DownloadManagerService.logger.log(Log.DEBUG, TAG, "Deleting directory: [" + currentFile + "]");
                        currentFile.delete();
                    }
                    else {
                        DownloadManagerService.logger.log(Log.DEBUG, TAG, "Deleting file: " + currentFile);
                        currentFile.delete();
                    }
                }
            }
        }
    }
    /**
     * Deletes one file from currentDirectory under the cache root, logging an error when the name
     * is empty, the path leaves the cache root, or no file is there.
     */
    public void deleteFile(String targetFile) {
        if(targetFile.isEmpty()) {
            DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error>: Cannot delete file, no filename given.");
            return;
        }

        File currentFile = new File(cacheDirectory + File.separator + currentDirectory, targetFile);
        if (!isInCacheDirectory(currentFile)) {
            DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error> Cannot delete file " + targetFile + ", it is not inside the cache directory.");
            return;
        }
        if (currentFile.exists()) {
            DownloadManagerService.logger.log(Log.DEBUG, TAG, "Deleting file: " + targetFile);
            currentFile.delete();
            DownloadManagerService.logger.log(Log.DEBUG, TAG, "Done. File " + targetFile + " deleted.");
        }
        else {
            DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error> Cannot delete file " + targetFile + ", file does not exist!");
        }
    }

    /**
     * Both sides are made canonical, which resolves ".." and symbolic links, before the prefix
     * test. Appending the separator keeps a sibling such as /a/cache2/f from matching a base of
     * /a/cache, while the base itself still matches through equals. An IOException counts as
     * outside.
     */
    private boolean isInCacheDirectory(File file) {
        try {
            String base = new File(String.valueOf(cacheDirectory)).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets currentDirectory first because deleteFile builds its path from that field; the change
     * stays for later calls.
     */
    public void deleteFileInDirectory(String targetFile, String targetDir, Context context) {
        currentDirectory = targetDir ;
        deleteFile(targetFile);
    }

    /**
     * Writes the response stream for the current item to a file named after the last URL segment,
     * in currentDirectory under the cache root, and settles the item state in the finally block.
     * It relies on startDownload having set url, currentIndex, totalSize, bytesDownloaded and
     * appendMode.
     */
    public void downloadStream(InputStream is) throws IOException {
        File cachePath = new File(cacheDirectory + File.separator + currentDirectory);
        File currentFile = new File(cacheDirectory + File.separator + currentDirectory, url.substring(url.lastIndexOf('/') + 1));
        // Folder and file are checked separately because the file name comes from the URL; a
        // failure marks the item ERROR and closes the stream without writing.
        if (!isInCacheDirectory(cachePath) || !isInCacheDirectory(currentFile)) {
            DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error>: Cannot download, target [" + currentFile + "] is not inside the cache directory.");
            DownloadState.setCurrentState(DownloadState.ERROR);
            items.get(currentIndex).setState(currentState);
            is.close();
            return;
        }
        if (!cachePath.exists()) {
            cachePath.mkdir();
        }

        // Stored before the early return below, so an item found complete on disk also records its
        // folder.
        items.get(currentIndex).setPath(cacheDirectory + File.separator + currentDirectory);
        // A file that is already there is taken as complete only on a fresh transfer, meaning zero
        // bytes so far, no pause, resume or stop in progress, and an item that was not left paused
        // or stopped part-way. It is then marked FINISHED and hashed without being downloaded again.
        if(currentFile.exists() && bytesDownloaded == 0) {
            if(currentState != DownloadState.PAUSED && currentState != DownloadState.RESUME && currentState != DownloadState.STOPPED
                    && items.get(currentIndex).state != DownloadState.PAUSED && items.get(currentIndex).state != DownloadState.STOPPED) {
                DownloadManagerService.logger.log(Log.WARN, TAG, "[" + items.get(currentIndex).directory + "]" + " [" + currentFile + "] File already exists! \nAborting download.");
                items.get(currentIndex).setState(DownloadState.FINISHED);
                String fileHash = Md5Utils.getMd5(currentFile);
                items.get(currentIndex).setMd5(fileHash);
                DownloadItem item = items.get(currentIndex);
                DownloadManagerService.notifications.getInstance().setCompleted(true, item.id + 1);
                DownloadManagerService.notifications.getInstance().showFileInfo(currentFile, item.state, item.fileType, item.size, item.addedTime, item.finishedTime, item.md5, item.id + 1);
                DownloadManagerService.notifications.getInstance().showMessage(10, "File already exists!", item.id + 1);
                return;
            }

        }
        try {
            // appendMode false truncates any earlier partial file; true continues it after the
            // bytes startDownload skipped in the response.
            try (OutputStream output = new FileOutputStream(currentFile, appendMode)) {
                // Each read may return fewer than 6144 bytes; only the bytes read are written and
                // counted.
                byte[] buffer = new byte[3 * 2048];
                int read;

                while ((read = is.read(buffer)) != -1) {
                    // A pause or stop request ends the transfer before the chunk just read is written
                    if (currentState == DownloadState.PAUSED || currentState == DownloadState.STOPPED) {
                        DownloadManagerService.logger.log(Log.INFO, TAG, "[" + currentFile.getName() + "] Download " + DownloadState.stateName(currentState) + " at: [" + progress + "%]");
                        // Returning here still runs the finally block, which sees progress below
                        // 100; PAUSED keeps the offset there, while STOPPED clears it.
                        items.get(currentIndex).setState(currentState);
                        DownloadItem item = items.get(currentIndex);
                        DownloadNotifications.showFileInfo(currentFile, item.state, item.fileType, item.size, item.addedTime, item.finishedTime, item.md5, item.id + 1);
                        String action = currentState == DownloadState.PAUSED ? "paused" : "stopped";
                        // notification type: 7 when stopped, 5 when paused
                        int notificationType = currentState == DownloadState.STOPPED ? 7 : 5;
                        DownloadNotifications.showProgress(notificationType, progress, progress.toString() + "%", "Download " + action, item.id + 1);
                        return;
                    }
                    output.write(buffer, 0, read);
                    bytesDownloaded += read;
                    // Percent of the reported size. For example, 3072 of 6144 bytes gives 50.0.
                    // It is computed in double and then taken as float, so all bytes of any size
                    // give exactly 100.0. Division never throws, so a size of 0 gives Infinity.
                    progress = Float.valueOf((float)((double)bytesDownloaded * 100 / totalSize));
                    if(logProgress)
                        Log.d(TAG, "[" + currentFile.getName() + "]"+ "[Download Progress:] [" + progress + "%] Bytes: " + bytesDownloaded);
                    DownloadNotifications.showProgress(3, progress, progress.toString() + "%","Download Progress", items.get(currentIndex).id + 1);
                }
                output.flush();
            }
        }
        finally {
            // Runs on every exit from the try, including an IOException from read or write, so the
            // stream is closed and the item state updated.
            is.close();
            // progress is unboxed for the comparison. Example: an IOException at half the file
            // leaves 50.0, so the next branch sets PAUSED and the offset is kept for a resume.
            if (progress == 100 && (currentState != DownloadState.STOPPED)) {
                DownloadManagerService.logger.log(Log.INFO, TAG, "Download successful [progress: " + progress + "%]: [" + currentFile.getName() + "] [" + items.get(currentIndex).directory + "]");
                DownloadState.setCurrentState(DownloadState.FINISHED);
                items.get(currentIndex).setState(currentState);
                items.get(currentIndex).setFinishedTime(Calendar.getInstance().getTime());
                if(debug) Log.d(TAG, "[[[[[[[[[[[[[[[[ FINISHED DOWNLOADING ]]]]]]]]]]]]]]");

                String fileHash = Md5Utils.getMd5(currentFile);
                items.get(currentIndex).setMd5(fileHash);

                DownloadItem item = items.get(currentIndex);
                DownloadNotifications.showFileInfo(currentFile, item.state, item.fileType, item.size, item.addedTime, item.finishedTime, item.md5, item.id + 1);
                DownloadNotifications.showMessage(1, "Download Complete!", item.id + 1);
            }
            else if(progress != 100) {
                DownloadManagerService.logger.log(Log.INFO, TAG, "Partial download success [progress: " + progress + "%]: [" + currentFile.getName() + "]");
                if (currentState != DownloadState.STOPPED)
                    DownloadState.setCurrentState(DownloadState.PAUSED);
            }

            // The byte offset, url and progress survive PAUSED, RESUME and ERROR, including a
            // transfer that ended short and was set to PAUSED above, so the next startDownload can
            // skip what was already written. Any other state starts the next transfer from zero.
            if(currentState != DownloadState.PAUSED && currentState != DownloadState.RESUME && currentState != DownloadState.ERROR) {
                bytesDownloaded = 0;
                url = "";
                progress = 0f;
            }

            // Copies the final shared state onto the item, so DownloadItems.findByState sees
            // FINISHED, PAUSED or STOPPED.
            if (items != null && items.size() != 0)
                items.get(currentIndex).setState(currentState);

            logItem(currentIndex);
        }
    }

    public boolean hasInvalidUrl() {

        if (url != null && !url.isEmpty() && url.substring(url.lastIndexOf('/') + 1).length() != 0)
            return false;
        else {
            if(url == null || url.isEmpty()) {
                DownloadState.setCurrentState(DownloadState.ERROR);
                DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error>: Cannot download, no URL request or URL empty!");
                DownloadNotifications.showError(2, items.get(currentIndex).id + 1);
                DownloadManagerService.notifications.getInstance().updateState(items.get(currentIndex).id + 1, currentState);
            }
            else {
                if(url.substring(url.lastIndexOf('/') + 1).length() == 0) {
                    DownloadState.setCurrentState(DownloadState.ERROR);
                    DownloadManagerService.logger.log(Log.ERROR, TAG, "<Error>: Cannot download, no URL FILE found!");
                    DownloadNotifications.showError(2, items.get(currentIndex).id + 1);
                    DownloadManagerService.notifications.getInstance().updateState(items.get(currentIndex).id + 1, currentState);
                }
            }
            return true;
        }
    }

    public int enqueue (String downloadURL, String targetDir) {
        items.add(
                new DownloadItem(itemCount, downloadURL, downloadURL.substring(downloadURL.lastIndexOf('/') + 1), downloadURL.substring(downloadURL.lastIndexOf('.') + 1), targetDir));

        DownloadManagerService.logger.log(Log.INFO, TAG, "ADDING to download queue: |" + items.get(itemCount).directory + "| " + items.get(itemCount).url + ", " + items.get(itemCount).filename + ", " + items.get(itemCount).fileType);

        itemCount++;

        return 0;
    }

    /**
     * Empties the queue at once unless the state is DOWNLOADING or RESUME or the queue is already
     * empty; otherwise it only sets clearPending. Clearing also resets currentIndex, itemCount and
     * the state to IDLE.
     */
    public void clearQueue() {
        if (currentState != DownloadState.DOWNLOADING && currentState != DownloadState.RESUME && !items.isEmpty()) {
            items.removeAll(items);
            currentIndex = 0;
            itemCount = 0;
            currentState = DownloadState.IDLE;
            DownloadManagerService.logger.log(Log.INFO, TAG, "Download queue cleared.");
            clearPending = false ;
        }
        else
            clearPending = true ;
    }

    /**
     * Shortens a stored path for logs by dropping its first 45 characters. Example: a 60-character
     * path leaves 15, returned as "..." plus those 15; a 50-character path leaves 5, returned as
     * they are; a shorter or unset path gives "".
     */
    public String getItemPath(int index) {
        if(items.get(index).path != null) {
            if(items.get(index).path.length() < 45)
                return "";

            String itemPath = items.get(index).path.substring(45);

            int itemPathLength = itemPath.length();

            if (itemPathLength > 10) {
                return "..." + items.get(index).path.substring(45);
            } else
                return itemPath;
        }
        else
            return "";
    }

    /**
     * build makes a plain OkHttp GET for the URL with no extra headers, so a resume fetches the
     * body from the start and relies on the skip in startDownload.
     */
    public static class RequestBuilder {

        public RequestBuilder() {
            new OkHttpClient();
        }

        public Request build(String url) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);

            return builder.build();
        }
    }

    /**
     * One queue entry: it starts READY with its added time and a size of 0, and the transfer fills
     * in path, size, md5 and finishedTime. Fields are public, so code may also write state
     * directly, as checkHostReachable does.
     */
    public static class DownloadItem {
        public int id;
        public String directory;
        public int state;
        public String filename;
        public String url;
        public String path;
        public String fileType;
        public String md5;
        public long size;
        public Date addedTime;
        public Date finishedTime;

        public DownloadItem(int id, String url, String filename, String fileType, String targetDir) {
            this.id = id;
            this.url = url;
            this.filename = filename;
            this.fileType = fileType;
            addedTime = Calendar.getInstance().getTime();
            state = DownloadState.READY;
            directory = targetDir;
        }

        public void setPath(String targetPath) {
            path = targetPath;
        }

        public void setMd5(String targetMd5) {
            md5 = targetMd5;
        }

        public void setSize(long targetSize) {
            size = targetSize;
        }

        public void setState(int targetState) {
            state = targetState;
        }

        public void setFinishedTime(Date targetTime) {
            finishedTime = targetTime;
        }
    }

    /**
     * instance is a per-object field, so each DownloadManager lazily creates and reuses its own
     * second manager, which shares the static queue and state but has its own offset, url and
     * counters.
     */
    public DownloadManager getInstance() {
        if(instance == null)
            instance = new DownloadManager();

        return instance;
    }

    public ArrayList<DownloadItem> getItems() {
        return items;
    }

    public static class DownloadItems  {
        public DownloadItems() {}

        /**
         * An index outside the list prints the stack trace and returns null instead of throwing.
         */
        public static DownloadItem getItemAt(int targetItem) {
            try {
                return items.get(targetItem);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Returns the first item with exactly that file name in queue order, or null.
         */
        public static DownloadItem findByFilename(String targetFilename) {
            for(int i = 0; i < items.size(); i++) {
                if (items.get(i).filename.equals(targetFilename))
                    return items.get(i);
            }

            return null;
        }

        /**
         * Collects matches in queue order into a new list; no match gives an empty list, not null.
         */
        public static ArrayList<DownloadItem> findByDirectory(String targetDir) {
            ArrayList<DownloadItem> result = new ArrayList<>();

            for(int i = 0; i < items.size(); i++) {
                if ( items.get(i).directory.equals(targetDir))
                    result.add(items.get(i));
            }

            return result;
        }

        public static ArrayList<DownloadItem> findByState(int targetState) {
            ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();

            for(int i = 0; i < items.size(); i++) {
                if (items.get(i).state == targetState)
                    result.add(items.get(i));
            }

            return result;
        }
    }

    /**
     * Int codes held by DownloadItem.state and currentState; stateName turns them into upper-case
     * names for logs and gives "no state" for any other number.
     */
    public static class DownloadState {

        static final public int DOWNLOADING = 0;
        static final public int PAUSED = 1;
        static final public int STOPPED = 2;
        static final public int FINISHED = 3;
        static final public int ERROR = 4;
        static final public int IDLE = 5;
        static final public int RESUME = 6;
        static final public int READY = 7;

        public DownloadState() {}

        public static String stateName(int state) {
            switch(state) {
                case DOWNLOADING:
                    return "Downloading".toUpperCase();
                case PAUSED:
                    return "Paused".toUpperCase();
                case STOPPED:
                    return "Stopped".toUpperCase();
                case FINISHED:
                    return "Finished".toUpperCase();
                case ERROR:
                    return "Error".toUpperCase();
                case IDLE:
                    return "Idle".toUpperCase();
                case RESUME:
                    return "Resume".toUpperCase();
                case READY:
                    return "Ready".toUpperCase();
            }
            return "no state";
        }

        /**
         * Writes the outer static currentState, the field downloadStream checks before writing
         * each chunk.
         */
        public static void setCurrentState(int targetState) {
            currentState = targetState;
        }

    }

    /**
     * Probes the URL's host before the request, using the URI's own port if it has one, else 443
     * for https and 80 for any other scheme. On failure it marks the shared state and the item
     * ERROR and empties url, so selectNextDownload skips the item afterwards. A malformed URL
     * throws URISyntaxException.
     */
    public boolean checkHostReachable() throws URISyntaxException {
        URI uri = new URI(url);
        String hostname = uri.getHost();
        int port;
        if(uri.getPort() != -1)
            port = uri.getPort();
        else if("https".equalsIgnoreCase(uri.getScheme()))
            port = 443;
        else
            port = 80;
        DownloadManagerService.logger.log(Log.INFO, TAG, "Host connect: " + hostname + " on " + port + " port.");

        if (NetworkUtils.isReachable(hostname, port)) {
            DownloadManagerService.logger.log(Log.INFO, TAG, "...connection OK!");
            DownloadManagerService.notifications.getInstance().showMessage(8, "Connected to host.", items.get(currentIndex).id + 1);
            return true;
        }

        DownloadManagerService.logger.log(Log.ERROR, TAG, "Host unreachable: " + hostname + " on " + port + " port.");
        DownloadManagerService.notifications.getInstance().showMessage(2, "Host unreachable: " + hostname + " on " + port + " port.", items.get(currentIndex).id + 1);

        DownloadState.setCurrentState(DownloadState.ERROR);
        items.get(currentIndex).state = currentState;
        DownloadManagerService.notifications.getInstance().updateState(items.get(currentIndex).id + 1, currentState);

        url = "";
        return false;
    }

    /**
     * Sizes are shown in whole megabytes by integer division: 5,000,000 bytes gives 4882, then 4
     * MB.
     */
    public void logItem(int index) {
        DownloadManagerService.logger.log(Log.INFO, TAG, "Download item: " + "[id: " + items.get(index).id + "]: " + "dir: " + items.get(index).directory + " | " + "filename: " + items.get(index).filename + " | " + "state: " + DownloadState.stateName(items.get(index).state) + " | " + "time added: " + items.get(index).addedTime + " | " + "time finished: " + items.get(index).finishedTime + " | " + items.get(index).size / 1024 / 1024 + "MB | " + "filetype: " + items.get(index).fileType + " | " + "path: " + getItemPath(index) + " | " + "md5: " + items.get(index).md5);
    }

    /**
     * With debug on it writes a table to logcat and sums each item's truncated MB into a local
     * total that shadows the totalSize field; otherwise it falls back to logItems.
     */
    public void logQueue() {
        if(debug) {
            Log.d(TAG, "[[[[[[[[[[[[[[[[[[[[[[[ DOWNLOAD QUEUE ]]]]]]]]]]]]]]]]]]]]]]]" + "\n");
            int totalSize = 0;
            for (int i = 0; i < items.size(); i++) {
                Log.d(TAG, "| " + items.get(i).directory + " [ id: " + items.get(i).id + " ]: " + "[" + items.get(i).filename + "]" + " | " + DownloadState.stateName(items.get(i).state) + " | " + items.get(i).addedTime + " | " + items.get(i).finishedTime + " | " + items.get(i).size / 1024 / 1024 + "MB | " + "filetype: " + items.get(i).fileType + " | " + "path: " + getItemPath(i) + " | " + "md5: " + items.get(i).md5 + " | ");
                totalSize += items.get(i).size / 1024 / 1024;
            }
            Log.d(TAG, "[[[[[[[[[[[[[[[[[[[ count: " + items.size() + " | " + "total: " + totalSize + "MB ]]]]]]]]]]]]]]]]]]]" + "\n");
        }
        else
            logItems();
    }
    public void logItems() {
        for (int i = 0; i < items.size(); i++) {
            DownloadManagerService.logger.log(Log.INFO, TAG, "Download queue item: " + "[id: " + items.get(i).id + "]: " + "dir: " + items.get(i).directory + " | " + "filename: " + items.get(i).filename + " | " + "state: " + DownloadState.stateName(items.get(i).state) + " | " + "time added: " + items.get(i).addedTime + " | " + "time finished: " + items.get(i).finishedTime + " | " + items.get(i).size / 1024 / 1024 + "MB | " + "filetype: " + items.get(i).fileType + " | " + "path: " + getItemPath(i) + " | " + "md5: " + items.get(i).md5);
        }
    }

    /**
     * Picks the first item, in queue order, that is neither FINISHED nor ERROR and loads its url,
     * index and folder, so a PAUSED or STOPPED item comes before later READY ones.
     */
    public void selectNextDownload() {
        if(logQueueOnNext)
            logQueue();

        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).state != DownloadState.FINISHED && items.get(i).state != DownloadState.ERROR)
            {
                url = items.get(i).url;
                currentIndex = i;
                currentDirectory = items.get(i).directory;
                DownloadManagerService.logger.log(Log.INFO, TAG, "NEXT DOWNLOAD: [" + items.get(i).filename + "]" + " | state: " + DownloadState.stateName(items.get(i).state) + " | " + currentDirectory);
                break;
            }
            // Reached only when no item matched, since a match breaks first; then the state
            // becomes IDLE and a deferred clear runs. An empty queue skips the loop and changes
            // nothing.
            if(i == items.size() - 1) {
                currentState = DownloadState.IDLE;
                if(clearPending) {
                    clearQueue();
                }
            }
        }
    }

    /**
     * Runs at most one download per call and blocks through the request and the whole transfer,
     * passing IO and URI errors to the caller.
     */
    public void startDownload(Context context) throws IOException, URISyntaxException {

        if (items == null) {
            return;
        }

        if(items.isEmpty())
            return;

        // Refreshed on each call; the clear and delete methods build their paths from this value.
        cacheDirectory = context.getCacheDir();

        selectNextDownload();

        // Stops when selectNextDownload found nothing left, or when the state was already IDLE
        // before the call.
        if (currentState == DownloadState.IDLE )
            return;
        if (hasInvalidUrl())
            return;
        if(!checkHostReachable())
            return;

        DownloadManagerService.logger.log(Log.INFO, TAG, "Download started...(" + url + ")" );

        Request request = new RequestBuilder().build(url);

        try (Response response = client.newCall(request).execute()) {
            // An HTTP error status returns without changing the state or the item; the try block
            // closes the response.
            if (!response.isSuccessful()) {
                DownloadManagerService.logger.log(Log.ERROR, TAG, "Cannot fetch file from: " + url + ", " + "Failed with status code: " + response.code());
                return;
            }

            // contentLength is -1 when the server sends no length, and that value is stored as the
            // item size too.
            totalSize = response.body().contentLength();
            items.get(currentIndex).setSize(totalSize);
            DownloadManagerService.logger.log(Log.INFO, TAG, "Current file size: " + items.get(currentIndex).size / 1024 / 1024 + "MB");
            // PAUSED and RESUME continue the partial file. Any other state except STOPPED is set
            // to DOWNLOADING with the offset reset. STOPPED keeps its state, so the transfer
            // loop returns at its first chunk.
            if (currentState == DownloadState.PAUSED || currentState == DownloadState.RESUME)
                appendMode = true;
            else {
                if (currentState != DownloadState.STOPPED) {
                    currentState = DownloadState.DOWNLOADING;
                    bytesDownloaded = 0;
                }
                appendMode = false;
            }

            // An item already FINISHED is not written again.
            if (items.get(currentIndex).state != DownloadState.FINISHED) {
                // skip the part already written when resuming
                response.body().source().skip(bytesDownloaded);
                downloadStream(response.body().byteStream());
            }
        }

    }

}
