/*
 * Keeps a circle id and a lazily made, duplicate-free list of the user ids the to-do list is
 * hidden from.
 */
package com.miritec.android.models.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A circle a to-do list is shared with (id: the circle's id), less the users it is hidden from.
 */
public class ToDoListRelationship {
    private String id;
    /**
     * Null until the first exclusion, so toString prints "excluded null" for a list hidden from no
     * one.
     */
    private List<String> excludedUsers;

    public ToDoListRelationship(String circleId) {
        this.id = circleId;
    }

    public String getId() {
        return id;
    }

    public void excludeUser(String userId) {
        if (excludedUsers == null) {
            excludedUsers = new ArrayList<>();
        }
        // Excluding the same user twice keeps a single entry.
        if (!excludedUsers.contains(userId)) {
            excludedUsers.add(userId);
        }
    }

    @Override
    public String toString() {
        return "circle " + id + " excluded " + excludedUsers;
    }
}
