/*
 * Shrinks photos while decoding and writes bitmaps as JPEG files, returning file URIs. saveToFile
 * names its files with a shared prefix in the cache folder, and clearCache deletes by that prefix.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes and stores photos: decoding scaled to a size, JPEG files in the app's cache.
 */
public final class BitmapDecoder {
    private static final String CACHE_PREFIX = "photo_";

    private BitmapDecoder() {
    }

    public static Bitmap decode(InputStream input, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(input, null, options);
    }

    /**
     * Decodes a photo no larger than about maxSize on its longer side. The first stream is read for
     * the size only, the second for the pixels.
     */
    public static Bitmap decodeSampled(InputStream boundsInput, InputStream pixelsInput, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(boundsInput, null, options);
        int sampleSize = 1;
        // maxSize 1000 on a 4000x3000 photo: halves of 2000 and 1000 still reach it, 500 does not,
        // so the sample size is 4 and the result about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        // Fresh options, so the bounds-only flag does not carry into the pixel decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(pixelsInput, null, options);
    }

    public static Uri writeToFile(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; errors opening or closing the file are thrown to the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Writes the bitmap to a new file in the cache folder; null when it cannot be written. */
    public static Uri saveToFile(Context context, Bitmap bitmap) {
        try {
            // createTempFile puts random digits between prefix and suffix, so each call gets a new
            // file.
            return writeToFile(bitmap, File.createTempFile(CACHE_PREFIX, ".jpg", context.getCacheDir()));
        } catch (IOException e) {
            Logger.error("BitmapDecoder", "could not save photo", e);
            return null;
        }
    }

    /** Deletes the photos saveToFile left in the cache folder. */
    public static void clearCache(File cacheDir) {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Any file in the folder with the prefix is deleted, whatever made it; a missing
                // folder gives a null listing and nothing happens.
                if (file.getName().startsWith(CACHE_PREFIX)) {
                    file.delete();
                }
            }
        }
    }
}
