/*
 * Exercises Operation against an in-process OpenTelemetry SDK: spans go to an in-memory exporter
 * and metrics to a meter provider that is read directly, and both are installed as globals once
 * for the class. Each test first sets the static Versioning fields, because their values show up
 * in span attributes, log lines and metric attributes. The tests check span attributes and error
 * events, the JSON line and span event written by an operation's logger, and the latency summary
 * and counter attributes, including for operations built by Spring.
 */
package ca.talnobex.jsk.operation;

import ca.talnobex.jsk.JskApplication;
import ca.talnobex.jsk.globalConfig.Versioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.metrics.GlobalMeterProvider;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.DoubleSummaryPointData;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.EventData;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * OutputCaptureExtension supplies CapturedOutput, which is used to read what the logger printed to
 * stdout.
 */
@ExtendWith(OutputCaptureExtension.class)
class OperationTest {
    /**
     * Static so that spans from every test in the class land in one place; it is reset before each
     * test.
     */
    private static final InMemorySpanExporter SPANS = InMemorySpanExporter.create();
    /**
     * Never reset, so it accumulates every metric recorded through the global meter provider while
     * this class runs.
     */
    private static final SdkMeterProvider METERS = SdkMeterProvider.builder().build();

    @BeforeAll
    static void installSdk() {
        // Reset first because the globals can be set only once per JVM and another test class may
        // already have set them.
        GlobalOpenTelemetry.resetForTest();
        GlobalOpenTelemetry.set(OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(SPANS)).build()).build());
        // Installed as the global meter provider, so metrics recorded through it can be read with
        // collectAllMetrics without any exporter.
        GlobalMeterProvider.set(METERS);
    }

    @BeforeEach
    void setVersioningAndClearSpans() {
        // Versioning is shared static state that other tests and Spring contexts change, so it is
        // set again before each test.
        Versioning.serviceName = "shop";
        Versioning.env = "prod";
        Versioning.version = "1.2";
        Versioning.chartVersion = "7";
        Versioning.region = "eu";
        // Clears spans from earlier tests so that get(0) and get(1) refer to this test's spans.
        SPANS.reset();
    }

    @Test
    void finishedOperationSpanCarriesLabelsSuccessAndErrorEvent() {
        Operation operation = new Operation("checkout");
        operation.start();
        operation.setLabel("cart", "c-1");
        // A long value becomes a long attribute, as the longKey check below shows, while a String
        // becomes a string attribute.
        operation.setLabel("items", 3L);
        operation.finish();
        Operation failing = new Operation("pay", false);
        failing.start();
        // Finishing with an exception sets success to false and adds an "error" event whose
        // message attribute is the exception's message.
        failing.finish(new Exception("card declined"));

        // SimpleSpanProcessor exports each span as it ends, so the exporter lists them in end
        // order and checkout comes first.
        SpanData ok = SPANS.getFinishedSpanItems().get(0);
        assertThat(ok.getName()).isEqualTo("checkout");
        assertThat(ok.getAttributes().asMap()).containsEntry(AttributeKey.stringKey("env"), "prod")
                .containsEntry(AttributeKey.stringKey("region"), "eu").containsEntry(AttributeKey.stringKey("version"), "1.2")
                .containsEntry(AttributeKey.stringKey("cart"), "c-1").containsEntry(AttributeKey.longKey("items"), 3L)
                .containsEntry(AttributeKey.booleanKey("success"), true);
        SpanData failed = SPANS.getFinishedSpanItems().get(1);
        assertThat(failed.getAttributes().get(AttributeKey.booleanKey("success"))).isFalse();
        EventData error = failed.getEvents().get(0);
        assertThat(error.getName()).isEqualTo("error");
        assertThat(error.getAttributes().get(AttributeKey.stringKey("message"))).isEqualTo("card declined");
    }

    @Test
    void loggerWritesOneJsonLineAndASpanEvent(CapturedOutput output) throws Exception {
        Operation operation = new Operation("checkout", false);
        operation.start();
        operation.logger(OperationTest.class).info("user", "ann", "step");
        operation.finish();

        // Stdout may hold other output, so the line is found by its operationName, and any text
        // before the first '{' is cut off before parsing.
        String line = output.getOut().lines().filter(l -> l.contains("\"operationName\":\"checkout\"")).findFirst().orElseThrow();
        JsonNode json = new ObjectMapper().readTree(line.substring(line.indexOf('{')));
        SpanData span = SPANS.getFinishedSpanItems().get(0);
        // The three info arguments give a payload of just user=ann, with "step" left out of the
        // map, and loggerName is the simple class name. The traceId must equal the span's, which
        // ties the log line to its span.
        assertThat(json).isEqualTo(new ObjectMapper().readTree(("{'payload':{'user':'ann'},'env':'prod','version':'1.2',"
                + "'chartVersion':'7','region':'eu','loggerName':'OperationTest','operationName':'checkout',"
                + "'traceId':'" + span.getTraceId() + "'}").replace('\'', '"')));
        // The span event is named by all three info arguments joined with commas.
        assertThat(span.getEvents()).extracting(EventData::getName).containsExactly("user,ann,step");
    }

    @Test
    void springBuiltOperationsRecordLatencyAndCountersCarryGlobalAttributes() {
        // Spring builds the OperationBuilder from these properties; the operations it builds are
        // named refund, as the op attribute below shows.
        try (var context = SpringApplication.run(JskApplication.class, "--talnobex.jsk.operation.enabled=true",
                "--talnobex.jsk.operation.service-name=refund", "--talnobex.jsk.versioning.serviceName=shop",
                "--talnobex.jsk.versioning.env=prod")) {
            OperationBuilder builder = context.getBean(OperationBuilder.class);
            Operation operation = builder.build();
            // build returns a new Operation on each call.
            assertThat(builder.build()).isNotSameAs(operation);
            operation.start();
            // finish(false) records a failed outcome without an exception.
            operation.finish(false);
        }
        new Operation("refund", false).finish();
        // Adds 2 to a counter obtained from GlobalMetric, and its point must carry env=prod from
        // Versioning.
        GlobalMetric.GetBoundLongCounter("orders", "orders placed").add(2);

        // Collects every metric once and keys them by name; toMap would throw if two metrics
        // shared a name.
        Map<String, MetricData> metrics = METERS.collectAllMetrics().stream()
                .collect(Collectors.toMap(MetricData::getName, m -> m));
        // Latency is recorded as a summary, and the first point's count of 1 means one recorded
        // operation under its attributes.
        DoubleSummaryPointData latency = metrics.get("operation-latency").getDoubleSummaryData().getPoints().iterator().next();
        assertThat(latency.getCount()).isEqualTo(1);
        // service_name comes from Versioning (shop), while the builder's refund service name
        // appears as op.
        assertThat(latency.getAttributes().asMap()).containsEntry(AttributeKey.stringKey("op"), "refund")
                .containsEntry(AttributeKey.booleanKey("success"), false)
                .containsEntry(AttributeKey.stringKey("service_name"), "shop");
        LongPointData orders = metrics.get("orders").getLongSumData().getPoints().iterator().next();
        assertThat(orders.getValue()).isEqualTo(2);
        assertThat(orders.getAttributes().get(AttributeKey.stringKey("env"))).isEqualTo("prod");
    }
}
