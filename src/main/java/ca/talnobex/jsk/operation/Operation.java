/*
 * Wraps one traced unit of work. The constructor takes a tracer from the global OpenTelemetry, and
 * start opens a span named after the operation and tags it with env, region and version. setLabel
 * adds attributes, and a finish overload marks success, ends the span and, when latency recording
 * was requested, reports elapsed milliseconds through GlobalMetric. When latency is recorded,
 * start has to run before finish because startTime is only set there. logger hands out a Logger
 * carrying the span, trace id and operation name.
 */
package ca.talnobex.jsk.operation;

import ca.talnobex.jsk.globalConfig.Versioning;
import ca.talnobex.jsk.operation.log.Logger;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;

public class Operation {
    Logger logger;
    Tracer tracer;

    String operationName;
    Span span;
    String traceId;

    Long startTime;
    boolean recordLatency;

    /**
     * This form leaves recordLatency false, so finish only ends the span.
     */
    public Operation(String operationName) {
        this.operationName = operationName;
        tracer = GlobalOpenTelemetry.get().getTracer("", "1.0.0");
    }

    public Operation(String operationName, boolean recordLatency) {
        this.operationName = operationName;
        tracer = GlobalOpenTelemetry.getTracerProvider().get("");
        this.recordLatency = recordLatency;
    }

    /**
     * A second call overwrites span, traceId and startTime, and later finish calls act only on the
     * newest span.
     */
    public Span start() {
        span = tracer
                .spanBuilder(operationName)
                .startSpan();
        setDefaultLabel(span);
        traceId = span.getSpanContext().getTraceId();
        // Read after the span is started and labelled, so the recorded latency excludes that
        // setup.
        startTime = System.currentTimeMillis();
        return span;
    }

    private void setDefaultLabel(Span span) {
        if (span != null) {
            span.setAttribute("env", Versioning.env);
            span.setAttribute("region", Versioning.region);
            span.setAttribute("version", Versioning.version);
        }
    }

    /**
     * The setLabel overloads do nothing until start has run, since span is null before then.
     */
    public void setLabel(String key, String value) {
        if (this.span != null) {
            this.span.setAttribute(key, value);
        }
    }

    public void setLabel(String key, double value) {
        if (this.span != null) {
            this.span.setAttribute(key, value);
        }
    }

    public void setLabel(String key, long value) {
        if (this.span != null) {
            this.span.setAttribute(key, value);
        }
    }

    public void setLabel(String key, boolean value) {
        if (this.span != null) {
            this.span.setAttribute(key, value);
        }
    }

    public void finish() {
        if (this.span != null) {
            this.span.setAttribute("success", true);
            this.span.end();
        }
        // Latency is wall-clock time: a start at 1000 ms and a finish at 1250 ms records 250 with
        // success true.
        if (recordLatency) {
            long finish = System.currentTimeMillis();
            long timeElapsed = finish - startTime;

            GlobalMetric.RecordOperationLatency(operationName, timeElapsed, true);
        }
    }

    public void finish(boolean success) {
        if (this.span != null) {
            this.span.setAttribute("success", success);
            this.span.end();
        }
        if (recordLatency) {
            long finish = System.currentTimeMillis();
            long timeElapsed = finish - startTime;

            GlobalMetric.RecordOperationLatency(operationName, timeElapsed, success);
        }
    }


    /**
     * Records the exception only as an error event holding its message; it is not rethrown and its
     * stack trace is not attached.
     */
    public void finish(Exception ex) {
        if (this.span != null) {
            this.span.setAttribute("success", false);
            this.span.addEvent("error", Attributes.builder().put("message", ex.getMessage()).build());
            this.span.end();
        }
        if (recordLatency) {
            long finish = System.currentTimeMillis();
            long timeElapsed = finish - startTime;

            GlobalMetric.RecordOperationLatency(operationName, timeElapsed, false);
        }
    }

    /**
     * The Logger is created once per Operation, and later calls ignore thisClass. Each call
     * reapplies span, trace id and operation name, so calling it after start gives a logger tied
     * to the current span.
     */
    public Logger logger(Class thisClass) {
        if (logger == null) {
            logger = new Logger(thisClass.getName());
        }
        if (span != null) {
            logger.setSpan(span);
        }
        if (traceId != null) {
            logger.setTraceId(traceId);
        }
        logger.setOperationName(operationName);
        return logger;
    }
}
