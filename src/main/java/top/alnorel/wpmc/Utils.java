/*
 * Reads a stream to its end into one byte array, copying through an 8 KiB buffer.
 */
package top.alnorel.wpmc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * Java 8 has no InputStream.readAllBytes.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read may fill only part of the buffer, so only the n bytes it reports are written; -1
        // marks the end.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
