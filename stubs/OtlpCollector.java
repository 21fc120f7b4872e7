/*
 * OTLP collector stand-in, not a real collector: a gRPC server on 127.0.0.1 (port 4317, or the one
 * given) that takes the trace and metric exports of TraceConfig and MetricConfig, prints one line per
 * span (service.name, name, trace id, attributes, events) and one per metric data point (name,
 * attributes, value or count and sum), and answers each export with success.
 *
 * Run from the project root, on the project's runtime classpath:
 *   mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
 *   java -cp "$(cat target/classpath.txt)" stubs/OtlpCollector.java [port]
 */

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.collector.metrics.v1.MetricsServiceGrpc;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc;
import io.opentelemetry.proto.common.v1.AnyValue;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.resource.v1.Resource;

import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

public class OtlpCollector {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4317;
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.INFO);
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(new TraceServiceGrpc.TraceServiceImplBase() {
                    @Override
                    public void export(ExportTraceServiceRequest request, StreamObserver<ExportTraceServiceResponse> reply) {
                        request.getResourceSpansList().forEach(resource -> resource.getInstrumentationLibrarySpansList()
                                .forEach(library -> library.getSpansList().forEach(span -> System.out.println(
                                        "span service.name=" + serviceName(resource.getResource()) + " name=" + span.getName()
                                                + " trace=" + HexFormat.of().formatHex(span.getTraceId().toByteArray())
                                                + " attributes=" + attributes(span.getAttributesList())
                                                + " events=" + span.getEventsList().stream()
                                                .map(event -> event.getName() + attributes(event.getAttributesList()))
                                                .collect(Collectors.toList())))));
                        // Every export gets an empty default reply whatever it held, and nothing
                        // is stored or sent on, unlike a real collector, which passes received
                        // data through its pipelines and can reject a request.
                        reply.onNext(ExportTraceServiceResponse.getDefaultInstance());
                        reply.onCompleted();
                    }
                })
                .addService(new MetricsServiceGrpc.MetricsServiceImplBase() {
                    @Override
                    public void export(ExportMetricsServiceRequest request, StreamObserver<ExportMetricsServiceResponse> reply) {
                        request.getResourceMetricsList().forEach(resource -> resource.getInstrumentationLibraryMetricsList()
                                .forEach(library -> library.getMetricsList().forEach(OtlpCollector::printPoints)));
                        reply.onNext(ExportMetricsServiceResponse.getDefaultInstance());
                        reply.onCompleted();
                    }
                })
                .build()
                .start();
        System.out.println("OTLP collector stand-in on 127.0.0.1:" + port);
        server.awaitTermination();
    }

    static void printPoints(Metric metric) {
        String prefix = "metric " + metric.getName() + " ";
        switch (metric.getDataCase()) {
            case GAUGE:
            case SUM:
                (metric.hasGauge() ? metric.getGauge().getDataPointsList() : metric.getSum().getDataPointsList())
                        .forEach(point -> System.out.println(prefix + attributes(point.getAttributesList()) + " value="
                                + (point.hasAsInt() ? String.valueOf(point.getAsInt()) : String.valueOf(point.getAsDouble()))));
                break;
            // Summary and histogram points print only count and sum; quantile values and bucket
            // bounds and counts, which a real OTLP collector receives and passes on, are dropped
            // here.
            case SUMMARY:
                metric.getSummary().getDataPointsList().forEach(point -> System.out.println(prefix
                        + attributes(point.getAttributesList()) + " count=" + point.getCount() + " sum=" + point.getSum()));
                break;
            case HISTOGRAM:
                metric.getHistogram().getDataPointsList().forEach(point -> System.out.println(prefix
                        + attributes(point.getAttributesList()) + " count=" + point.getCount() + " sum=" + point.getSum()));
                break;
            default:
                System.out.println(prefix + metric.getDataCase());
        }
    }

    static String serviceName(Resource resource) {
        return resource.getAttributesList().stream().filter(kv -> kv.getKey().equals("service.name"))
                .map(kv -> value(kv.getValue())).findFirst().orElse("");
    }

    static String attributes(List<KeyValue> attributes) {
        return attributes.stream().map(kv -> kv.getKey() + "=" + value(kv.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    static String value(AnyValue value) {
        switch (value.getValueCase()) {
            case STRING_VALUE: return value.getStringValue();
            case BOOL_VALUE: return String.valueOf(value.getBoolValue());
            case INT_VALUE: return String.valueOf(value.getIntValue());
            case DOUBLE_VALUE: return String.valueOf(value.getDoubleValue());
            default: return value.toString().trim();
        }
    }
}
