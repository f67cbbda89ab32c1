/*
 * Lists the store's record classes and maps each one to its upload key; Uploader walks the list in
 * order and skips classes whose key is null.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The classes of the SDK's store, and under which key each uploaded one goes to the backend.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    public static ArrayList<Class<?>> getDataClasses() {
        // A new list is built on every call, so a caller may change it without affecting later
        // results.
        return new ArrayList<Class<?>>(Arrays.asList(Trip.class, TripInsight.class, TripSummary.class, ClientSnapshot.class));
    }

    /** null for a class that is not uploaded. */
    public static String getUploadKey(Class<?> dataClass) {
        if (dataClass == TripSummary.class) {
            return "tripSummary";
        } else if (dataClass == TripInsight.class) {
            return "tripInsight";
        }
        // Trip and ClientSnapshot end up here and are never uploaded.
        return null;
    }
}
