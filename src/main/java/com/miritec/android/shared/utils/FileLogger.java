/*
 * Buffered appender for one text file in internal storage. The constructor opens it, write adds
 * lines, flush pushes them to disk and close ends the instance's use. If opening fails, every
 * later call does nothing.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log lines to the app's log file (files/app_log.txt), one line each. A write that
 * fails is logged and dropped.
 */
public class FileLogger {
    public static final String FILE_NAME = "app_log.txt";
    private static final String TAG = "FileLogger";

    private BufferedWriter writer;

    public FileLogger(Context context) {
        try {
            // true opens the file in append mode, so lines from earlier runs are kept.
            writer = new BufferedWriter(new FileWriter(new File(context.getFilesDir(), FILE_NAME), true));
        } catch (IOException e) {
            Logger.error(TAG, "Cannot open the log file: " + e);
        }
    }

    public void write(String line) {
        try {
            if (writer != null) {
                // Lines stay in the buffer until flush, close or a full buffer; a crash before
                // that loses them.
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            Logger.error(TAG, "Cannot write the log file: " + e);
        }
    }

    public void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            Logger.error(TAG, "Cannot write the log file: " + e);
        }
    }

    public void close() {
        try {
            if (writer != null) {
                writer.close();
                // Nulling the writer makes later write, flush and close calls do nothing instead
                // of failing on a closed stream.
                writer = null;
            }
        } catch (IOException e) {
            Logger.error(TAG, "Cannot close the log file: " + e);
        }
    }
}
