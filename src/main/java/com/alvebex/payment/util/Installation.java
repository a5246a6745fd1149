package com.alvebex.payment.util;

import com.alvebex.payment.BossGame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files folder, so it stays the same for
 * this installation.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID;

    private Installation() {
    }

    /**
     * The installation's id, made and written on the first call.
     */
    public static synchronized String id() {
        if (sID == null) {
            File file = new File(BossGame.getContext().getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        read += in.read(bytes, read, bytes.length - read);
                    }
                    sID = new String(bytes, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
