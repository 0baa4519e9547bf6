/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KiB chunks, so the file is
 * never held in memory whole.
 */
package net.lanvetix.download_manager.queue.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Returns the MD5 of the file's bytes as 32 lower-case hex digits.
     */
    public static String getMd5(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1)
                digest.update(buffer, 0, read);
            // Signum 1 reads the digest as positive, and %032x puts back the leading zeros
            // BigInteger drops, so a digest starting with byte 0x0a prints "0a".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
