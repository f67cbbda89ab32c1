/*
 * Keeps a local copy of each avatar a user uploads, in the app's files folder under a name derived
 * from its server URL, so getStoredAvatar can show it before any download. saveAvatar copies the
 * picked photo's bytes there; loadAvatar instead warms the image cache from the member's avatar
 * URL.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.FamilyMember;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local copies of uploaded avatars, kept under their server URL so they show without a download.
 */
public final class AvatarStore {

    private AvatarStore() {
    }

    public static void saveAvatar(Context context, Uri localPhoto, String url) {
        File target = file(context, url);
        // FileOutputStream fails when the avatars folder is missing, so the folder is made first.
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(localPhoto);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // With no stream from the resolver nothing is copied and the target stays empty; an
            // existing file is truncated, so saving again replaces it.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.error("AvatarStore", "could not store avatar for " + url, e);
        }
    }

    public static void cacheAvatar(Context context, Uri localPhoto, String url) {
        saveAvatar(context, localPhoto, url);
    }

    /** Fetches the member's avatar; the callback hears whether they have one that loads. */
    public static void loadAvatar(Context context, FamilyMember member, Callback callback) {
        if (TextUtils.isEmpty(member.avatar)) {
            callback.onError();
        } else {
            Picasso.with(context).load(member.avatar).fetch(callback);
        }
    }

    /** The avatar stored for this URL, decoded; null when none is stored. */
    public static Bitmap getStoredAvatar(Context context, String url) {
        File stored = file(context, url);
        return stored.isFile() ? BitmapFactory.decodeFile(stored.getPath()) : null;
    }

    private static File file(Context context, String url) {
        // The name is the hex of the URL's hashCode, so one URL always maps to one file; a hash of
        // -1 gives "ffffffff".
        return new File(new File(context.getFilesDir(), "avatars"), Integer.toHexString(url.hashCode()));
    }
}
