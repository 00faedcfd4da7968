/*
 * Each write opens the file in append mode, adds one line with the date, the place and the
 * message, and closes it again, so no handle is held between writes. If the BlueWay/Log folder is
 * missing or storage cannot be written, FileWriter throws and the line is lost.
 */
package com.tools.netgel.blueway.utils;

import android.os.Environment;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends dated lines to a file in the BlueWay/Log folder of external storage.
 */
public class Logger {

    private final String fileName;

    public Logger(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A failed write is ignored.
     */
    public void write(String where, String message) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log/" + fileName, true)) {
            writer.write(date + " " + where + ": " + message + "\n");
        } catch (Exception ignored) {
        }
    }
}
