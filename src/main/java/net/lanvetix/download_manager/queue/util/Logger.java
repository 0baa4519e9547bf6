package net.lanvetix.download_manager.queue.util;

import android.util.Log;

public class Logger {

    /**
     * Writes the message to the Android log at the given priority (Log.DEBUG, Log.INFO, ...).
     */
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
