package net.lanvetix.download_manager.queue.util;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtils {

    private static final int TIMEOUT_MS = 3000;

    /**
     * True when a TCP connection to host:port opens within the timeout, else false.
     */
    public static boolean isReachable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
