/*
 * Wraps an HTTP response payload as a result, an optional message and an optional APIError. The
 * static factories are the usual way in: result variants leave the error null, while error
 * variants leave the result null and build an APIError from the exception, debug message and code.
 * Setters return this so a body can be adjusted in a chain.
 */
package ca.talnobex.jsk.http;

public class HttpResponseBody<T> {
    private T result;
    private String message;
    private APIError error;

    public HttpResponseBody() {
    }

    /**
     * The error is created only for a non-null exception, so passing null gives a body with no
     * error regardless of debugMessage or errorCode.
     */
    private HttpResponseBody(T result, String message, Exception exception, String debugMessage, int errorCode) {
        this.result = result;
        this.message = message;
        if (exception != null)
            this.error = new APIError(exception, debugMessage, errorCode);
    }

    /**
     * Same as above, but also attaches errorDetail to the created error; with a null exception the
     * detail is dropped.
     */
    private HttpResponseBody(T result, String message, Exception exception, String debugMessage, int errorCode, Object errorDetail) {
        this.result = result;
        this.message = message;
        if (exception != null) {
            this.error = new APIError(exception, debugMessage, errorCode);
            error.setErrorDetail(errorDetail);
        }
    }

    public static <T> HttpResponseBody<T> result(T result) {
        // The code 10000 is passed here too, but has no effect because no exception is given.
        return new HttpResponseBody<>(result, null, null, null, 10000);
    }

    public static <T> HttpResponseBody<T> result(T result, String message) {
        return new HttpResponseBody<>(result, message, null, null, 10000);
    }

    public static <T> HttpResponseBody<T> error(Exception error) {
        // Factories without an errorCode argument use 10000; for example error(e, "Not found",
        // 404) instead gives message "Not found", a null result and an APIError with code 404 and
        // no debug message.
        return new HttpResponseBody<>(null, null, error, null, 10000);
    }

    public static <T> HttpResponseBody<T> error(Exception error, String message) {
        return new HttpResponseBody<>(null, message, error, null, 10000);
    }

    public static <T> HttpResponseBody<T> error(Exception error, String message, String debugMessage) {
        return new HttpResponseBody<>(null, message, error, debugMessage, 10000);
    }

    public static <T> HttpResponseBody<T> error(Exception error, String message, int errorCode) {
        return new HttpResponseBody<>(null, message, error, null, errorCode);
    }

    public static <T> HttpResponseBody<T> error(Exception error, String message, String debugMessage, int errorCode) {
        return new HttpResponseBody<>(null, message, error, debugMessage, errorCode);
    }

    public static <T> HttpResponseBody<T> error(Exception error, String message, String debugMessage, int errorCode, Object errorDetail) {
        return new HttpResponseBody<>(null, message, error, debugMessage, errorCode, errorDetail);
    }

    public String getMessage() {
        return message;
    }

    public APIError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    public HttpResponseBody<T> setResult(T result) {
        this.result = result;
        return this;
    }

    public HttpResponseBody<T> setMessage(String message) {
        this.message = message;
        return this;
    }

}
