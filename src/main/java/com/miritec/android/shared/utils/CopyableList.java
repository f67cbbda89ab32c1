/*
 * Extends ArrayList with copy(), which returns a new list of each element's clone() in the same
 * order, leaving this list unchanged.
 */
package com.miritec.android.shared.utils;

import java.util.ArrayList;

/**
 * A list whose copy also copies each element, so the copy can be read without the list's lock.
 */
public class CopyableList<T extends DeepCopyable<T>> extends ArrayList<T> {

    public ArrayList<T> copy() {
        ArrayList<T> copy = new ArrayList<>(size());
        for (T item : this) {
            copy.add(item.clone());
        }
        return copy;
    }
}
