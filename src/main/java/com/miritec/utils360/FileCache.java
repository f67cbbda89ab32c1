/*
 * Serializes objects with one shared Gson into named files under getFilesDir() and reads them back
 * by class. Each name maps to one file, so writing the same name again replaces its contents.
 * Failures are logged, not thrown, so callers see a lost write or a null read instead of an
 * exception.
 */
package com.miritec.utils360;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Keeps objects as JSON files in the app's files folder.
 */
public final class FileCache {
    private static final Gson GSON = new Gson();

    private FileCache() {
    }

    public static void write(Context context, String name, Object value) {
        // FileOutputStream truncates any existing file, and try-with-resources closes the writer
        // so the JSON is flushed.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file(context, name)), StandardCharsets.UTF_8)) {
            GSON.toJson(value, out);
        } catch (IOException e) {
            android.util.Log.e("FileCache", "write " + name, e);
        }
    }

    /** The stored object, or null when there is no readable file. */
    public static Object read(Context context, String name, Class<?> type) {
        File file = file(context, name);
        if (!file.exists()) {
            return null;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, type);
        } catch (IOException | RuntimeException e) {
            android.util.Log.e("FileCache", "read " + name, e);
            return null;
        }
    }

    public static void delete(Context context, String name) {
        file(context, name).delete();
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
