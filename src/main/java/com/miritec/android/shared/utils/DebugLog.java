/*
 * Logging front for location and driving code: every level method forwards one line to Logger, and
 * logLocation builds a single line from a location and up to four details. printLogs and
 * uploadLogs form a two-step support flow. printLogs writes a dump into the directory LogFileUtils
 * names and broadcasts the file name. A receiver of that broadcast passes the name to uploadLogs,
 * which resolves it in the same directory and posts the file.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.location.Location;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.IntentFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Debug log of the location and driving work: lines go to the Android log with their kind. For
 * support, printLogs writes the app's lines of that log to a file, which uploadLogs sends.
 */
public final class DebugLog {

    private DebugLog() {
    }

    /**
     * d, debug and logDebug all write at debug level, and i, info, log and logInfo at info level,
     * so the choice of name changes nothing but the level.
     */
    public static void d(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void error(String tag, String message) {
        Logger.error(tag, message);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        Logger.error(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Logger.info(tag, message);
    }

    /**
     * Non-string messages go through String.valueOf, so null logs as "null".
     */
    public static void i(String tag, Object message) {
        Logger.info(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void log(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Logger.debug(tag, message);
    }

    /**
     * Event lines carry an "event: " prefix, which sets them apart from other info lines.
     */
    public static void logEvent(String tag, String message) {
        Logger.info(tag, "event: " + message);
    }

    public static void logInfo(String tag, String message) {
        Logger.info(tag, message);
    }

    /** Logs a location with the optional details that are not null. */
    public static void logLocation(String tag, Location location, Object detail1, Object detail2, Object detail3, Object detail4, String event, String message) {
        // A null event throws here because StringBuilder does not accept a null string. Example:
        // event "arrive", message "home", a location and one detail 5 give "arrive: home
        // [37.1,-122.2 acc=12.0 t=1234] 5".
        StringBuilder line = new StringBuilder(event).append(": ").append(message);
        if (location != null) {
            line.append(" [").append(location.getLatitude()).append(',').append(location.getLongitude())
                    .append(" acc=").append(location.getAccuracy()).append(" t=").append(location.getTime()).append(']');
        }
        // Null details are skipped, so gaps leave no empty fields; the rest keep their order from
        // detail1 to detail4.
        for (Object detail : new Object[]{detail1, detail2, detail3, detail4}) {
            if (detail != null) {
                line.append(' ').append(detail);
            }
        }
        Logger.info(tag, line.toString());
    }

    /**
     * In the background, writes the member's details and the app's lines of the system log to a
     * new file of LogFileUtils, then broadcasts ACTION_UPLOAD_LOGS_RESULT with the file's name in
     * EXTRA_UPLOAD_LOGS_RESULT (null when it could not be written).
     */
    public static void printLogs(Context context, final FamilyMember member) {
        // The application context is kept, so the background thread holds no activity.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name uses local time to the second, so two dumps within the same second
                // share one name and the second overwrites the first, because FileWriter without
                // append truncates.
                String name = "location-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
                File directory = LogFileUtils.getInstance(app).getDirectory();
                // The result of mkdirs is ignored; if the folder cannot be made, opening the
                // writer fails and the broadcast carries null.
                directory.mkdirs();
                try (Writer out = new FileWriter(new File(directory, name))) {
                    // The first line names the member, or "-" when none is given.
                    out.write("member " + (member == null ? "-" : member.getId() + " " + member.getFirstName()) + "\n");
                    try {
                        // "-d" makes logcat dump its buffer and exit, so the read loop ends at end
                        // of stream; "-v time" puts each line's time in front of it.
                        Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                            for (String line = in.readLine(); line != null; line = in.readLine()) {
                                out.write(line + "\n");
                            }
                        }
                    } catch (IOException e) {
                        // A failed logcat still leaves a file with the member line and this note,
                        // and its name is still broadcast.
                        out.write("no system log: " + e.getMessage() + "\n");
                    }
                } catch (IOException e) {
                    Logger.warn("DebugLog", "could not write " + name, e);
                    name = null;
                }
                // The broadcast goes out from the worker thread only after the writer is closed,
                // so a receiver can open the file right away.
                app.sendBroadcast(IntentFactory.create(app, "ACTION_UPLOAD_LOGS_RESULT").putExtra("EXTRA_UPLOAD_LOGS_RESULT", name));
            }
        }, "printLogs").start();
    }

    /** Sends the log file of that name with the user's email and phone; blocks. True when it arrived. */
    public static boolean uploadLogs(Context context, String fileName, String email, String phone) {
        // Resolves the name in the same directory printLogs writes to; a null name or a missing or
        // non-file entry returns false without sending a request.
        File file = fileName == null ? null : new File(LogFileUtils.getInstance(context).getDirectory(), fileName);
        if (file == null || !file.isFile()) {
            return false;
        }
        MediaType text = MediaType.parse("text/plain");
        try {
            // execute runs the call synchronously, so call this off the main thread; the result is
            // true only for a 2xx response. Null email or phone go as empty parts, so the form
            // always has all three fields.
            return Life360Platform.getInterface(context).uploadLogs(
                    MultipartBody.Part.createFormData("log", fileName, RequestBody.create(text, file)),
                    RequestBody.create(text, email == null ? "" : email),
                    RequestBody.create(text, phone == null ? "" : phone)).execute().isSuccessful();
        } catch (IOException e) {
            // Only network or I/O failures land here; a server error comes back as false through
            // isSuccessful instead.
            Logger.warn("DebugLog", "could not upload " + fileName, e);
            return false;
        }
    }
}
