/*
 * Reply body holding a result, an optional message and an optional RPCError; it mirrors
 * HttpResponseBody but has no error-detail variant. Result factories leave the error null, and
 * error factories leave the result null and build an RPCError from the exception, debug message
 * and error code.
 */
package ca.talnobex.jsk.message;

public class MessageResponseBody<T> {
    private T result;
    private String message;
    private RPCError error;

    public MessageResponseBody() {
    }

    /**
     * An RPCError is built only when the exception is non-null, so debugMessage and errorCode are
     * ignored otherwise.
     */
    private MessageResponseBody(T result, String message, Exception exception, String debugMessage, int errorCode) {
        this.result = result;
        this.message = message;
        if (exception != null)
            this.error = new RPCError(exception, debugMessage, errorCode);
    }

    public static <T> MessageResponseBody<T> result(T result) {
        return new MessageResponseBody<>(result, null, null, null, 10000);
    }

    public static <T> MessageResponseBody<T> result(T result, String message) {
        return new MessageResponseBody<>(result, message, null, null, 10000);
    }

    public static <T> MessageResponseBody<T> error(Exception error) {
        // Without an explicit code the error gets 10000; error(e, "Timeout", 504) would instead
        // give message "Timeout", a null result and an RPCError with code 504.
        return new MessageResponseBody<>(null, null, error, null, 10000);
    }

    public static <T> MessageResponseBody<T> error(Exception error, String message) {
        return new MessageResponseBody<>(null, message, error, null, 10000);
    }

    public static <T> MessageResponseBody<T> error(Exception error, String message, String debugMessage) {
        return new MessageResponseBody<>(null, message, error, debugMessage, 10000);
    }

    public static <T> MessageResponseBody<T> error(Exception error, String message, int errorCode) {
        return new MessageResponseBody<>(null, message, error, null, errorCode);
    }

    public static <T> MessageResponseBody<T> error(Exception error, String message, String debugMessage, int errorCode) {
        return new MessageResponseBody<>(null, message, error, debugMessage, errorCode);
    }

    public String getMessage() {
        return message;
    }

    public RPCError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    /**
     * Setters change the body in place and return this, so calls can be chained after a factory.
     */
    public MessageResponseBody<T> setResult(T result) {
        this.result = result;
        return this;
    }

    public MessageResponseBody<T> setMessage(String message) {
        this.message = message;
        return this;
    }
}
