/*
 * Carries upload progress forward: each new snapshot copies the previous one's watermarks into its
 * own map, and the uploader then moves only the keys it managed to send.
 */
package com.gallevo.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's state at a time: for each uploaded class (by upload key), the time up to which (not
 * including) its records have been uploaded.
 */
public class ClientSnapshot extends DataPoint {
    private final Map<String, Long> uploadWatermarks = new HashMap<>();

    /** A snapshot that starts with the previous one's watermarks. */
    public ClientSnapshot(long timestamp, ClientSnapshot previous) {
        super(timestamp);
        if (previous != null) {
            // putAll copies the entries into this snapshot's own map, so later setUploadWatermark
            // calls never change the previous snapshot.
            uploadWatermarks.putAll(previous.uploadWatermarks);
        }
    }

    /** 0 when nothing of the key was uploaded yet. */
    public long getUploadWatermark(String uploadKey) {
        Long watermark = uploadWatermarks.get(uploadKey);
        // For example, a key never set gives 0, so the first upload for it starts from the
        // earliest records.
        return watermark == null ? 0L : watermark;
    }

    public void setUploadWatermark(String uploadKey, long watermark) {
        uploadWatermarks.put(uploadKey, watermark);
    }
}
