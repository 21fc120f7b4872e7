/*
 * Stores an exception's message, a debug message and an int error code for a message response;
 * with no null-skipping rule, a null debugMessage is still written.
 */
package ca.talnobex.jsk.message;

/**
 * Error part of MessageResponseBody.
 */
public class RPCError {
    private String message;
    private String debugMessage;
    private int errorCode;

    public RPCError(Exception exception, String debugMessage, int errorCode) {
        this.message = exception.getMessage();
        this.debugMessage = debugMessage;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
