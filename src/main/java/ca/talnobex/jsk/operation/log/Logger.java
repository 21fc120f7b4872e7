/*
 * Wraps an SLF4J logger so that each debug, info or error call writes a structured LogMessage and,
 * when a span has been set, also adds the messages to that tracing span as an event. Callers pass
 * messages as alternating key and value strings, which become the message payload. Each message
 * also carries deployment fields read from Versioning's static fields, plus the trace id and
 * operation name held on this instance. The setters are mutable state: values set before a log
 * call appear in it and stay until changed.
 */
package ca.talnobex.jsk.operation.log;

import ca.talnobex.jsk.globalConfig.Versioning;

import io.opentelemetry.api.trace.Span;

import org.slf4j.LoggerFactory;

public class Logger {
    private org.slf4j.Logger logger;
    private String traceId;
    private Span span;
    private String operationName;

    /**
     * The SLF4J logger is looked up by the given name, and the last dotted segment of that name
     * becomes the logger name in every message.
     */
    public Logger(String className) {
        this.logger = LoggerFactory.getLogger(className);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /**
     * The span event is the same comma-joined text at every level, so span events do not record
     * whether they came from debug, info or error.
     */
    public void debug(String... messages) {
        LogMessage logMessage = generateLogMessage(messages);
        this.logger.debug(logMessage.toString());

        if (this.span != null) {
            this.span.addEvent(generateSpanEvent(messages));
        }
    }

    public void error(String... messages) {
        LogMessage logMessage = generateLogMessage(messages);
        this.logger.error(logMessage.toString());

        if (this.span != null) {
            this.span.addEvent(generateSpanEvent(messages));
        }
    }

    public void info(String... messages) {
        LogMessage logMessage = generateLogMessage(messages);
        this.logger.info(logMessage.toString());

        if (this.span != null) {
            this.span.addEvent(generateSpanEvent(messages));
        }
    }

    /**
     * Joins every message, including an unpaired last one, so ("user","42","step") gives
     * "user,42,step"; no arguments give an empty event.
     */
    private String generateSpanEvent(String... messages) {
        return String.join(",", messages);
    }

    private LogMessage generateLogMessage(String... messages) {
        LogMessage logMessage = new LogMessage();

        // Reads messages two at a time as key then value, so ("user","42","step") stores user=42
        // and drops "step", because the loop stops when fewer than two remain.
        for (int i = 0; i < messages.length - 1; i += 2) {
            logMessage.getPayload().put(messages[i], messages[i + 1]);
        }

        // Each Versioning field is copied only when non-null, so an unset field leaves whatever
        // LogMessage holds by default.
        if (Versioning.env != null) {
            logMessage.setEnv(Versioning.env);
        }

        if (Versioning.version != null) {
            logMessage.setVersion(Versioning.version);
        }

        if (Versioning.chartVersion != null) {
            logMessage.setChartVersion(Versioning.chartVersion);
        }

        if (Versioning.region != null) {
            logMessage.setRegion(Versioning.region);
        }

        // Keeps only the last dot-separated segment: "ca.talnobex.jsk.Foo" gives "Foo". The dot is
        // escaped because split takes a regex.
        String[] names = this.logger.getName().split("\\.");
        // Guards names made only of dots, for which split returns an empty array.
        if (names.length > 0) {
            logMessage.setLoggerName(names[names.length - 1]);
        }

        if (this.operationName != null) {
            logMessage.setOperationName(this.operationName);
        }

        if (this.traceId != null) {
            logMessage.setTraceId(this.traceId);
        }

        return logMessage;
    }
}
