/*
 * Builds the result bundles that the task-queue listener reads. Every error is REQUEST_ERROR with
 * a kind code, plus an HTTP status for connection errors.
 */
package com.miritec.android.location;

import android.os.Bundle;

import com.miritec.android.services.TaskQueueService;

/**
 * The result bundles of LocationRequestService's operations, as TaskQueueService.RequestListener
 * reads them: code 0 for success; REQUEST_ERROR with the kind of error otherwise.
 */
final class TaskResults {

    private TaskResults() {
    }

    static Bundle success() {
        Bundle result = new Bundle();
        // Code 0 marks success, with no error kind set.
        result.putInt(TaskQueueService.EXTRA_ERROR_CODE, 0);
        return result;
    }

    /** The answer could not be had: statusCode is the HTTP status, 0 when there was none. */
    static Bundle connectionError(int statusCode) {
        Bundle result = error(TaskQueueService.ERROR_CONN);
        result.putInt(TaskQueueService.EXTRA_ERROR_CONN, statusCode);
        return result;
    }

    /** There was an answer, but not the data asked for. */
    static Bundle dataError() {
        return error(TaskQueueService.ERROR_DATA);
    }

    /**
     * Common shape of all errors, which the public factories extend with their own extras.
     */
    private static Bundle error(int kind) {
        Bundle result = new Bundle();
        result.putInt(TaskQueueService.EXTRA_ERROR_CODE, TaskQueueService.REQUEST_ERROR);
        result.putInt(TaskQueueService.EXTRA_ERROR, kind);
        return result;
    }
}
