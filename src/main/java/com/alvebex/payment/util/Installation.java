package com.alvebex.payment.util;

import com.alvebex.payment.BossGame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files folder, so it stays the same for
 * this installation.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    /**
     * Cached for the process. Guarded by the synchronized id().
     */
    private static String sID;

    private Installation() {
    }

    /**
     * The installation's id, made and written on the first call.
     */
    public static synchronized String id() {
        // The file is read at most once per process after the first success.
        if (sID == null) {
            File file = new File(BossGame.getContext().getFilesDir(), INSTALLATION);
            try {
                // The file is written only when it is absent. An existing file's contents become
                // the id as they are, and an empty file gives "".
                if (!file.exists()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    // The whole file becomes the id. A fresh one holds the 36-character UUID text.
                    byte[] bytes = new byte[(int) in.length()];
                    in.readFully(bytes);
                    sID = new String(bytes, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // A failure leaves sID null, so the next call tries the file again.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
