/*
 * Copies an input stream to an output stream in chunks of up to 4096 bytes and returns the byte
 * count, with an optional callback after each chunk. Neither stream is closed, and copyStream
 * rethrows IOException unchecked.
 */
package com.vmware.rest.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
    public static long copyStream(InputStream input, OutputStream output) {
        return copyStream(input, output, null);
    }

    public static long copyStream(InputStream input, OutputStream output, Runnable onProgress) {
        try {
            return copyStreamImpl(input, output, onProgress);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static long copyStreamImpl(InputStream input, OutputStream output, Runnable onProgress) throws IOException {
        final byte[] buffer = new byte[4096];
        long total = 0;
        // total grows after each write. For example, a 10000-byte input read in chunks of 4096,
        // 4096 and 1808 ends with total 10000 once read returns -1, and the callback runs three
        // times.
        for (int n; -1 != (n = input.read(buffer)); total += n) {
            output.write(buffer, 0, n);
            if (onProgress != null) {
                onProgress.run();
            }
        }
        return total;
    }

}
