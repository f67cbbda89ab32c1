/*
 * Runs one upload pass. It builds a snapshot from the newest stored one and sends each uploadable
 * class's records past its watermark. It moves the watermark of each class the backend accepted
 * and always stores the snapshot, so the next pass starts where this one stopped.
 */
package com.gallevo.sdk.j;

import android.content.Context;

import com.gallevo.sdk.c.DatabaseHelper;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.utilities.ClassUtils;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.HttpResponse;
import com.gallevo.sdk.utilities.NetworkHelper;

import java.util.List;

/**
 * Uploads what the store recorded since the last upload, class by class, and files a new client
 * snapshot with the moved watermarks.
 */
public class Uploader {
    private final Context context;

    public Uploader(Context context) {
        this.context = context;
    }

    /** 0 when all went up, 1 when the backend refused some (the job is to run again). */
    public int upload() {
        DatabaseHelper store = DatabaseHelper.getInstance();
        long now = Clock.getTimestamp();
        ClientSnapshot last = store.getLatestClientSnapshot();
        // The new snapshot starts with the old watermarks, so a class that fails or has nothing
        // new keeps its previous value.
        ClientSnapshot snapshot = new ClientSnapshot(now, last);
        int result = 0;
        for (Class<?> dataClass : ClassUtils.getDataClasses()) {
            String uploadKey = ClassUtils.getUploadKey(dataClass);
            if (uploadKey == null) {
                continue;
            }
            // The window runs from the stored watermark up to now + 1, which keeps records stamped
            // exactly now inside it.
            List<?> records = store.query(dataClass, last.getUploadWatermark(uploadKey), now + 1, -1);
            if (records.isEmpty()) {
                continue;
            }
            HttpResponse response = NetworkHelper.upload(context, uploadKey, records);
            if (response.statusCode == 200) {
                // The last record's time plus one becomes the new watermark, with the list's last
                // element taken as its latest record. For example, records at 1200 and 1500 move
                // it to 1501, so the next pass skips 1500.
                snapshot.setUploadWatermark(uploadKey, ((DataPoint) records.get(records.size() - 1)).timestamp + 1);
            } else {
                // The loop goes on with the other classes; only the returned code marks the pass
                // to run again.
                result = 1;
            }
        }
        // Stored even when some class failed, so the watermarks that did move are kept.
        store.insert(snapshot);
        return result;
    }
}
