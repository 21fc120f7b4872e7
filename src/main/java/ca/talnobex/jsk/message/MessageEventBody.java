/*
 * Envelope for a published event: the payload plus its source, event name, content type and
 * creation time. The static data factories stamp the timestamp with the current local time and
 * apply the content type rule; the no-arg constructor leaves timestamp null, and no setter can
 * fill it later.
 */
package ca.talnobex.jsk.message;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

public class MessageEventBody<T> {
    /**
     * Serialized as a string in this pattern. For example, 05-03-2024 14:07:09.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss")
    private LocalDateTime timestamp;
    private String source;
    private String event;
    /**
     * Default content type, kept whenever a factory receives a null or empty one.
     */
    private String contentType = "application/json";
    private T data;

    public MessageEventBody() {
    }

    private MessageEventBody(T data, String source, String event, String contentType) {
        this.data = data;
        this.source = source;
        this.event = event;
        // LocalDateTime.now() reads the JVM's default time zone, and the stored value carries no
        // zone or offset.
        this.timestamp = LocalDateTime.now();
        // Only the factory path checks for empty values; setContentType stores whatever it is
        // given, including null.
        if (contentType != null && !contentType.isEmpty())
            this.contentType = contentType;
    }

    public static <T> MessageEventBody<T> data(T data, String source, String event, String contentType) {
        return new MessageEventBody<>(data, source, event, contentType);
    }

    public static <T> MessageEventBody<T> data(T data, String source, String event) {
        return new MessageEventBody<>(data, source, event, null);
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public String getSource() {
        return source;
    }

    public MessageEventBody<T> setSource(String source) {
        this.source = source;
        return this;
    }

    public String getEvent() {
        return event;
    }

    public MessageEventBody<T> setEvent(String event) {
        this.event = event;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public MessageEventBody<T> setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public T getData() {
        return data;
    }

    public MessageEventBody<T> setData(T data) {
        this.data = data;
        return this;
    }
}
