/*
 * Wraps the OpenTelemetry metrics API in static factories that create counters, up-down counters,
 * histograms and callback gauges from a Meter named after Versioning.serviceName. Each instrument
 * kind has a three-argument form that sets name, description and unit, and a two-argument form
 * that passes an empty unit. Each synchronous kind also has a Bound variant that binds the
 * instrument to the fixed process attributes from GlobalAttributes, so every recording carries
 * them. Operation reaches this class through RecordOperationLatency, which records into the shared
 * operation-latency histogram with per-call op and success attributes merged with the global ones.
 * Instruments come from whichever meter provider GlobalMeterProvider holds when the factory runs,
 * and MetricConfig registers its SDK provider there.
 */
package ca.talnobex.jsk.operation;

import ca.talnobex.jsk.globalConfig.Versioning;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.BoundDoubleCounter;
import io.opentelemetry.api.metrics.BoundDoubleHistogram;
import io.opentelemetry.api.metrics.BoundDoubleUpDownCounter;
import io.opentelemetry.api.metrics.BoundLongCounter;
import io.opentelemetry.api.metrics.BoundLongHistogram;
import io.opentelemetry.api.metrics.BoundLongUpDownCounter;
import io.opentelemetry.api.metrics.DoubleCounter;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.DoubleUpDownCounter;
import io.opentelemetry.api.metrics.GlobalMeterProvider;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.api.metrics.LongUpDownCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import java.util.function.Consumer;

public class GlobalMetric {
    /**
     * Created once, during class initialization, through getMeter, so it comes from the meter
     * provider that is global when this class is first used. Values are whole milliseconds, since
     * Operation passes the difference of two currentTimeMillis readings.
     */
    public static final LongHistogram OPERATION_LATENCY_METRIC = GetLongHistogram("operation-latency", "the latency of operation", "ms");



    /**
     * Looks the meter up on each call rather than caching it, so factories called after
     * MetricConfig registers its provider get meters from that provider; the meter's
     * instrumentation name is the service name.
     */
    public static Meter getMeter() {
        return GlobalMeterProvider.get().get(Versioning.serviceName);
    }

    /**
     * Builds a new six-key Attributes set on every call and reads the Versioning values at that
     * moment, so a bound instrument keeps whatever Versioning held when it was bound.
     */
    public static Attributes GlobalAttributes() {
        return Attributes.of(AttributeKey.stringKey("service_name"), Versioning.serviceName,
                AttributeKey.stringKey("version"), Versioning.version,
                AttributeKey.stringKey("env"), Versioning.env,
                AttributeKey.stringKey("pod_name"), Versioning.pod,
                AttributeKey.stringKey("region"), Versioning.region,
                AttributeKey.stringKey("node_name"), Versioning.nodeName);
    }

    /**
     * Copies the given attributes into a builder and adds the global ones last, so for a key
     * present in both the global value wins; for example, a caller's env of test is replaced by
     * Versioning.env.
     */
    public static Attributes WithGlobalAttributes(Attributes attributes) {
        return attributes.toBuilder().putAll(GlobalAttributes()).build();
    }
    /**
     * Long counters take only non-negative increments; the unit string is passed through
     * unchanged.
     */
    public static LongCounter GetLongCounter(String name, String description, String unit) {
        return getMeter().counterBuilder(name)
                .setDescription(description)
                .setUnit(unit)
                .build();
    }

    /**
     * Every two-argument overload in this class delegates with an empty unit string.
     */
    public static LongCounter GetLongCounter(String name, String description) {
        return GetLongCounter(name, description, "");
    }

    /**
     * Bound forms are bound once to GlobalAttributes, so callers record without attributes and
     * cannot add per-call labels; per-call labels need the unbound form, as RecordOperationLatency
     * uses with its histogram.
     */
    public static BoundLongCounter GetBoundLongCounter(String name, String description, String unit) {
        return GetLongCounter(name, description, unit).bind(GlobalAttributes());
    }

    public static BoundLongCounter GetBoundLongCounter(String name, String description) {
        return GetBoundLongCounter(name, description, "");
    }

    public static DoubleCounter GetDoubleCounter(String name, String description, String unit) {
        // The counter builder is long-valued by default, so ofDoubles has to switch it before
        // description and unit are set.
        return getMeter().counterBuilder(name).ofDoubles()
                .setDescription(description)
                .setUnit(unit)
                .build();
    }

    public static DoubleCounter GetDoubleCounter(String name, String description) {
        return GetDoubleCounter(name, description, "");
    }

    public static BoundDoubleCounter GetBoundDoubleCounter(String name, String description, String unit) {
        return GetDoubleCounter(name, description, unit).bind(GlobalAttributes());
    }

    public static BoundDoubleCounter GetBoundDoubleCounter(String name, String description) {
        return GetBoundDoubleCounter(name, description, "");
    }

    /**
     * Up-down counters accept negative deltas as well as positive ones, so the running value can
     * fall as well as rise.
     */
    public static LongUpDownCounter GetLongUpDownCounter(String name, String description, String unit) {
        return getMeter().upDownCounterBuilder(name)
                .setDescription(description)
                .setUnit(unit)
                .build();
    }

    public static LongUpDownCounter GetLongUpDownCounter(String name, String description) {
        return GetLongUpDownCounter(name, description, "");
    }

    public static BoundLongUpDownCounter GetBoundLongUpDownCounter(String name, String description, String unit) {
        return GetLongUpDownCounter(name, description, unit).bind(GlobalAttributes());
    }

    public static BoundLongUpDownCounter GetBoundLongUpDownCounter(String name, String description) {
        return GetBoundLongUpDownCounter(name, description, "");
    }

    public static DoubleUpDownCounter GetDoubleUpDownCounter(String name, String description, String unit) {
        return getMeter().upDownCounterBuilder(name).ofDoubles()
                .setDescription(description)
                .setUnit(unit)
                .build();
    }

    public static DoubleUpDownCounter GetDoubleUpDownCounter(String name, String description) {
        return GetDoubleUpDownCounter(name, description, "");
    }

    public static BoundDoubleUpDownCounter GetBoundDoubleUpDownCounter(
            String name, String description, String unit) {
        return GetDoubleUpDownCounter(name, description, unit).bind(GlobalAttributes());
    }

    public static BoundDoubleUpDownCounter GetBoundDoubleUpDownCounter(String name, String description) {
        return GetBoundDoubleUpDownCounter(name, description, "");
    }

    /**
     * The histogram builder produces doubles by default, the reverse of the counter builders,
     * which is why GetLongHistogram has to call ofLongs.
     */
    public static DoubleHistogram GetDoubleHistogram(String name, String description, String unit) {
        return getMeter().histogramBuilder(name)
                .setDescription(description)
                .setUnit(unit)
                .build();
    }

    public static DoubleHistogram GetDoubleHistogram(String name, String description) {
        return GetDoubleHistogram(name, description, "");
    }

    public static BoundDoubleHistogram GetBoundDoubleHistogram(String name, String description, String unit) {
        return GetDoubleHistogram(name, description, unit).bind(GlobalAttributes());
    }

    public static BoundDoubleHistogram GetBoundDoubleHistogram(String name, String description) {
        return GetBoundDoubleHistogram(name, description, "");
    }


    public static LongHistogram GetLongHistogram(String name, String description, String unit) {
        return getMeter().histogramBuilder(name).ofLongs()
                .setDescription(description)
                .setUnit(unit)
                .build();
    }

    public static LongHistogram GetLongHistogram(String name, String description) {
        return GetLongHistogram(name, description, "");
    }

    public static BoundLongHistogram GetBoundLongHistogram(String name, String description, String unit) {
        return GetLongHistogram(name, description, unit).bind(GlobalAttributes());
    }

    public static BoundLongHistogram GetBoundLongHistogram(String name, String description) {
        return GetBoundLongHistogram(name, description, "");
    }


    /**
     * Registers an asynchronous gauge whose callback the SDK runs at each collection, such as each
     * export interval set in MetricConfig; the built instrument is not kept and the method returns
     * nothing.
     */
    public static void SetObservableDoubleGauge(String name, String description, String unit,
                                                Consumer<ObservableDoubleMeasurement> callback) {
        getMeter().gaugeBuilder(name)
                .setDescription(description)
                .setUnit(unit)
                .buildWithCallback(callback);
    }

    public static void SetObservableDoubleGauge(String name, String description, Consumer<ObservableDoubleMeasurement> callback) {
        SetObservableDoubleGauge(name, description, "", callback);
    }

    /**
     * Same as the double gauge except that ofLongs is applied first, so the callback records long
     * values.
     */
    public static void SetObservableLongGauge(String name, String description, String unit,
                                              Consumer<ObservableLongMeasurement> callback) {
        getMeter().gaugeBuilder(name)
                .ofLongs()
                .setDescription(description)
                .setUnit(unit)
                .buildWithCallback(callback);
    }

    public static void SetObservableLongGauge(String name, String description, Consumer<ObservableLongMeasurement> callback) {
        SetObservableLongGauge(name, description, "", callback);
    }

    /**
     * Attributes are rebuilt on each call: op and success go in first and the global set is added
     * last, so a global key of the same name would win. The latency is unboxed for record, so a
     * null latency throws NullPointerException.
     */
    public static void RecordOperationLatency(String operationName, Long latency, boolean success) {
        var attributes = Attributes.builder().put("op", operationName).put("success", success).putAll(GlobalAttributes()).build();
        OPERATION_LATENCY_METRIC.record(latency, attributes);
    }
}
