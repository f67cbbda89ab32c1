package com.miritec.utils360.stream;

/**
 * Changes of the app's data as a stream of results, each carrying the changed value.
 */
public final class MemberChangeStream {

    private MemberChangeStream() {
    }

    public static class ApiResult<T> {
        private final T data;

        public ApiResult(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
