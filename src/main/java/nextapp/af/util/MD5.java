/*
 * Computes the MD5 digest of a file's contents and returns it as a 32-character lowercase hex
 * string. It streams the file in 4096-byte chunks, so the whole file is never held in memory. It
 * returns null, logging the cause under a fixed tag, when the digest algorithm is unavailable or
 * reading fails, and returns null without logging when the file is missing or unreadable.
 */
package nextapp.af.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility functions for generating MD5 checksums.
 */
public class MD5 {

    /**
     * Generates an MD5 checksum for a file.
     * 
     * @param file
     *            the file.
     * @return the MD5 checksum for the contents of the file or <code>null</code> if the checksum could not be calculated.
     */
    public static String generate(File file) {
        if (!file.exists() || !file.canRead()) {
            return null;
        }

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
        } catch (NoSuchAlgorithmException e) {
            Log.e("WebSharing", "Cannot create MD5 MessageDigest.", e);
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            while (true) {
                int c = in.read(buffer);
                if (c == -1) {
                    break;
                }

                messageDigest.update(buffer, 0, c);
            }
            // Nulling the stream after a successful close keeps the finally block from closing it
            // a second time.
            in.close();
            in = null;

            byte[] hash = messageDigest.digest();
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                // Masking turns the signed byte into the range 0 to 255, so byte -1 becomes 255
                // and prints as "ff".
                int i = (b & 0xff);
                // Values below 16 get a leading zero, for example 10 becomes "0a", so every byte
                // is two characters wide.
                if (i < 0x10) {
                    out.append('0');
                }
                out.append(Integer.toHexString(i));
            }
            return out.toString();
            //CHECKSTYLE:OFF
        } catch (IOException e) {
            //CHECKSTYLE:ON
            Log.e("WebSharing", "IO Error.", e);
            return null;
        } finally {
            // The stream is still open here only after a failure mid-read, and an error on this
            // close is logged without changing the result.
            if (in != null) {
                try {
                    in.close();
                    //CHECKSTYLE:OFF
                } catch (IOException e) {
                    //CHECKSTYLE:ON
                    Log.e("WebSharing", "Exception closing stream.", e);
                }
            }
        }
    }
}
