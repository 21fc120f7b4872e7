/*
 * Carries the error object of two response envelopes. One constructor fills message, debugMessage
 * and errorCode, the other fills message, code and errorMessage, and errorDetail is set afterwards
 * if at all. Null fields are dropped from the JSON, so each envelope's error shows only the fields
 * that its constructor or setter filled.
 */
package ca.talnobex.jsk.http;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Error part of HttpResponseBody and ResponseBody. Fields that an envelope does not set are left out
 * of its JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APIError {
    private String message;
    private String debugMessage;
    /**
     * Boxed rather than int so that the code/errorMessage constructor leaves it null and the JSON
     * omits it; the other constructor always sets it.
     */
    private Integer errorCode;
    private Object errorDetail;
    private String code;
    private String errorMessage;

    /**
     * Used by HttpResponseBody.
     */
    public APIError(Exception exception, String debugMessage, int errorCode) {
        // A null exception throws NullPointerException here; an exception without a message gives
        // a null message, which the JSON omits.
        this.message = exception.getMessage();
        this.debugMessage = debugMessage;
        this.errorCode = errorCode;
    }

    /**
     * Used by ResponseBody.
     */
    public APIError(Exception exception, String code, String errorMessage) {
        this.message = exception.getMessage();
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public Object getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(Object errorDetail) {
        this.errorDetail = errorDetail;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
