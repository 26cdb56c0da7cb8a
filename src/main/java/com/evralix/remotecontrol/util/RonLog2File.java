/*
 * Provides one shared logger that, once setSave(true) has been called, appends each saveData line
 * with a millisecond timestamp to RonLog.txt, opening and closing the file for every line.
 */
package com.evralix.remotecontrol.util;

import com.evralix.config.GduConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a file under GduConfig.BaseDirectory while saving is switched on (off by
 * default). Each line is written on the calling thread.
 */
public class RonLog2File {
    private static final String LOG_FILE_NAME = "RonLog.txt";
    private static RonLog2File ronLog2File;

    /**
     * Volatile so that a setSave call from another thread takes effect without taking the lock.
     */
    private volatile boolean isSave;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized saveData.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized RonLog2File getSingle() {
        if (ronLog2File == null) {
            ronLog2File = new RonLog2File();
        }
        return ronLog2File;
    }

    public void setSave(boolean isSave) {
        this.isSave = isSave;
    }

    /**
     * Write failures are printed and otherwise ignored.
     */
    public synchronized void saveData(String data) {
        if (!isSave) {
            return;
        }
        // The directory is read on every call, so a change to GduConfig.BaseDirectory applies from
        // the next line on.
        File file = new File(GduConfig.BaseDirectory, LOG_FILE_NAME);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is ignored; if it fails, the FileWriter below throws an
            // IOException that is caught.
            parent.mkdirs();
        }
        // Opened in append mode, and closed after each line by try-with-resources.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(dateFormat.format(new Date()) + " " + data + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
