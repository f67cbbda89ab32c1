// Stand-in for the app's backend (cannot be had): a failed call, answered as
// {"errorMessage": "<text for the user>", "errorCode": "<ERROR|ERROR_EMAIL|FORBIDDEN|...>"}.
package apistub;

import com.google.gson.JsonObject;

final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final String code;

    ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError bad(String message) {
        return new ApiError(400, "ERROR", message);
    }

    static ApiError forbidden(String message) {
        return new ApiError(403, "FORBIDDEN", message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, "NOT_FOUND", message);
    }

    JsonObject json() {
        return Json.obj("errorMessage", getMessage(), "errorCode", code);
    }
}
