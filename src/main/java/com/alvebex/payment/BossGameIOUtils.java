/*
 * Reads a stream fully into memory in 4096-byte chunks and decodes it as UTF-8. The gzip
 * interceptor uses it, and try-with-resources closes the stream even when a read fails.
 */
package com.alvebex.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class BossGameIOUtils {

    private BossGameIOUtils() {
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it; a null stream gives null.
     */
    static String parseStreamToString(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding waits until every chunk is read, so a multi-byte char split across two
            // buffers still decodes whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
