/*
 * GallevoCore calls onCompletion on the calling thread before its method returns.
 */
package com.gallevo.sdk;

/**
 * Hears how an SDK call that works asynchronously ended.
 */
public interface GallevoOperationCallback {
    void onCompletion(GallevoOperationResult result);
}
