/*
 * Keeps one list per record class in a map, each kept sorted by timestamp by insert; queries and
 * deletes scan the whole list. Every public method holds the instance lock, either directly or
 * through the query it delegates to.
 */
package com.gallevo.sdk.c;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's store of records, by class and timestamp, for this process. Ranges are from
 * (included) to to (not included); records of the same time keep their order.
 */
public class DatabaseHelper {
    public enum Order {
        ASCENDING,
        DESCENDING
    }

    /**
     * Created on the first getInstance call; the class lock keeps two threads from each creating
     * one.
     */
    private static DatabaseHelper instance;
    private final Map<Class<?>, List<DataPoint>> tables = new HashMap<>();

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    public synchronized void insert(DataPoint record) {
        List<DataPoint> table = table(record.getClass());
        int i = table.size();
        // Walks back from the end past later records only, so records with equal times stay ahead.
        // Example: [10, 20, 30] plus a new 20 gives [10, 20, new 20, 30].
        while (i > 0 && table.get(i - 1).timestamp > record.timestamp) {
            i--;
        }
        table.add(i, record);
    }

    /** The oldest records of the range first; at most limit of them (-1: all). */
    public <T> ArrayList<T> query(Class<T> type, long from, long to, int limit) {
        return query(type, from, to, limit, Order.ASCENDING);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> ArrayList<T> query(Class<T> type, long from, long to, int limit, Order order) {
        ArrayList<T> found = new ArrayList<>();
        for (DataPoint record : table(type)) {
            if (record.timestamp >= from && record.timestamp < to) {
                found.add((T) record);
            }
        }
        if (order == Order.DESCENDING) {
            Collections.reverse(found);
        }
        // The limit is applied after any reversing, so DESCENDING with limit 2 returns the two
        // newest records; limit 0 returns an empty list.
        return limit >= 0 && found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    /** Deletes the records of the range, at most batchSize at a time. */
    public synchronized void delete(Class<?> type, long from, long to, int batchSize) {
        int deleted;
        // Each pass restarts from the head of the list, and a pass that removes fewer than
        // batchSize ends the loop. Example: 5 matches with batch 2 give passes of 2, 2 and 1.
        do {
            deleted = 0;
            for (Iterator<DataPoint> it = table(type).iterator(); it.hasNext() && deleted < batchSize; ) {
                long timestamp = it.next().timestamp;
                if (timestamp >= from && timestamp < to) {
                    it.remove();
                    deleted++;
                }
            }
        } while (deleted == batchSize);
    }

    /** The latest snapshot; before the first, an empty one of time 0. */
    public synchronized ClientSnapshot getLatestClientSnapshot() {
        List<DataPoint> snapshots = table(ClientSnapshot.class);
        return snapshots.isEmpty() ? new ClientSnapshot(0L, null) : (ClientSnapshot) snapshots.get(snapshots.size() - 1);
    }

    private List<DataPoint> table(Class<?> type) {
        // Keyed by exact runtime class, since insert uses record.getClass(): a query by a
        // superclass finds no records of its subclasses.
        List<DataPoint> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
        }
        return table;
    }
}
