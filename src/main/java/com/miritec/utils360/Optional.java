/*
 * Wraps a value that may be absent; all empty instances share one EMPTY object, cast to the
 * caller's type, which holds because it carries no value.
 */
package com.miritec.utils360;

/**
 * A value that may be missing (java.util.Optional needs API 24).
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        // Rejecting null here means a null held value only ever means empty.
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new Optional<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("No value present");
        }
        return value;
    }
}
