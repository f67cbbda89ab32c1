/*
 * Contract for types whose clone returns a copy that shares no mutable state.
 */
package com.miritec.android.shared.utils;

/**
 * A value that can hand out an independent copy of itself.
 */
public interface DeepCopyable<T> {
    T clone();
}
