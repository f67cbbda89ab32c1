/*
 * Only holds ApiResult, an immutable pair of a value and the value it replaced; both may be null.
 */
package com.miritec.utils360.stream;

/**
 * Changes of the app's data as a stream of results, each carrying the changed value and the value
 * it replaced (null when there was none).
 */
public final class MemberChangeStream {

    private MemberChangeStream() {
    }

    public static class ApiResult<T> {
        private final T previous;
        private final T data;

        public ApiResult(T data) {
            // A result built from a single value has no previous value, so getPrevious() returns
            // null.
            this(null, data);
        }

        public ApiResult(T previous, T data) {
            this.previous = previous;
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public T getPrevious() {
            return previous;
        }
    }
}
