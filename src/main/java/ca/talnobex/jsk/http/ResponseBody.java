/*
 * Holds one response payload made of a result, a message, a success flag and an error. The static
 * factories build either a result body or an error body, and an error body wraps its exception in
 * an APIError together with an optional code and error message. Callers can adjust fields
 * afterwards with the fluent setters. No factory sets success, so it stays null until setSuccess
 * is called.
 */
package ca.talnobex.jsk.http;

public class ResponseBody<T> {

    private T result;
    private String message;
    /**
     * Boxed, so it stays null unless setSuccess assigns it.
     */
    private Boolean success;
    private APIError error;

    /**
     * Leaves every field null, including the error.
     */
    public ResponseBody() {

    }

    private ResponseBody(T result, String message, Exception error, String code, String errorMessage) {
        this.result = result;
        this.message = message;
        // Without an exception no APIError is built, so result bodies have a null error.
        if (error != null)
            this.error = new APIError(error, code, errorMessage);
    }


    public static <T> ResponseBody<T> result(T result) {
        return new ResponseBody<>(result, null, null, null, null);
    }

    public static <T> ResponseBody<T> result(T result, String message) {
        return new ResponseBody<>(result, message, null, null, null);
    }

    public static <T> ResponseBody<T> error(Exception error) {
        return new ResponseBody<>(null, null, error, null, null);
    }

    public static <T> ResponseBody<T> error(Exception error, String message) {
        return new ResponseBody<>(null, message, error, null, null);
    }

    /**
     * The first argument is stored as the body message, and the third becomes APIError's error
     * message with a null code.
     */
    public static <T> ResponseBody<T>  error(String errorId, Exception error, String message) {
        return new ResponseBody<>(null, errorId, error, null, message);
    }

    /**
     * Takes the same parameter types as the overload above in a different order. Here message
     * stays the body message and errorId becomes the APIError code.
     */
    public static <T> ResponseBody<T>  error(Exception error, String message, String errorId) {
        return new ResponseBody<>(null, message, error, errorId, null);
    }

    public static <T> ResponseBody<T> error(Exception error, String message, String errorId, String errorMessage) {
        return new ResponseBody<>(null, message, error, errorId, errorMessage);
    }

    public String getMessage() {
        return message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public APIError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    /**
     * Setters return this so calls can be chained, e.g. result(x).setSuccess(true).
     */
    public ResponseBody<T> setResult(T result) {
        this.result = result;
        return this;
    }

    public ResponseBody<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public ResponseBody<T> setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

}
