/*
 * Reads photos from content URIs and corrects their rotation from EXIF data. decodeBitmap decodes
 * a picture and passes it through fixOrientation, which opens the same URI a second time to read
 * the orientation tag. createPictureFile gives the camera a destination file.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo file helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The photo turned upright, as its EXIF orientation says; the bitmap itself when no turn is needed. */
    public static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri photoUri) {
        // Stays 0 when the stream cannot be opened or read, so the bitmap comes back unrotated.
        int degrees = 0;
        try (InputStream in = context.getContentResolver().openInputStream(photoUri)) {
            if (in != null) {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotations are handled; mirrored and transposed orientations count
                // as normal.
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        } catch (IOException e) {
            Logger.warn("FileUtils", "no orientation for " + photoUri);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new rotated bitmap with filtering on; the source is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The picture at the uri, turned upright; null when it cannot be read. */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap == null ? null : fixOrientation(context, bitmap, uri);
        } catch (IOException | RuntimeException e) {
            Logger.warn("FileUtils", "cannot read " + uri);
            return null;
        }
    }

    /** A new empty file for a photo from the camera, in the app's pictures folder. */
    public static File createPictureFile(Context context) throws IOException {
        // createTempFile puts a unique number between the prefix and the suffix. If
        // getExternalFilesDir returns null, the file goes to the default temp directory.
        return File.createTempFile("photo_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }
}
