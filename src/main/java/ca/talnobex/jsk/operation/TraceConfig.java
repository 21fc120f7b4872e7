/*
 * Spring configuration that builds an OpenTelemetry SDK when
 * talnobex.jsk.operation.tracing.enabled is true and no other OpenTelemetry bean exists. The SDK
 * uses W3C trace-context propagation and a tracer provider that batches spans to an OTLP gRPC
 * endpoint, sending an api-key header with each export. configTracing builds the endpoint from
 * host and port properties and assembles the SDK through openTelemetrySdk and tracerProvider. It
 * then installs the SDK as the global instance that Operation's constructors read.
 */
package ca.talnobex.jsk.operation;

import ca.talnobex.jsk.globalConfig.Versioning;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.time.Duration;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TraceConfig {
    Duration BatchTimeOut = Duration.ofMillis(500);
    String SERVICE_NAME_LABEL = "service.name";
    String SERVICE_INSTANCE_ID = "service.instance.id";

    /**
     * Only the W3C trace-context format is propagated; no other propagator, such as baggage, is
     * added here.
     */
    public OpenTelemetrySdk openTelemetrySdk(
            String endpoint,
            String apiKey
    ) {
        return OpenTelemetrySdk.builder()
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .setTracerProvider(tracerProvider(endpoint, apiKey))
                .build();
    }

    /**
     * Each call generates a new service.instance.id, so the tracer and meter providers report
     * different instance ids.
     */
    public Resource resource(String serviceName) {
        return Resource.getDefault()
                .merge(Resource.create(
                        Attributes.builder()
                                .put(SERVICE_NAME_LABEL, serviceName)
                                .put(SERVICE_INSTANCE_ID, UUID.randomUUID().toString())
                                .build()));
    }

    /**
     * The batch processor queues spans and exports them in the background rather than on the
     * thread that ends them; the resource identifies the service by Versioning.serviceName.
     */
    public SdkTracerProvider tracerProvider(String endpoint, String apiKey) {
        var sdkTracerProvider = SdkTracerProvider.builder()
                .setResource(resource(Versioning.serviceName))
                .addSpanProcessor(BatchSpanProcessor.builder(
                        OtlpGrpcSpanExporter.builder()
                                .setEndpoint(endpoint)
                                .addHeader("api-key", apiKey)
                                .build()
                ).build())
                .build();

        // Closing the provider at JVM exit shuts down the batch processor, which gives spans still
        // in its queue a chance to be exported.
        Runtime.getRuntime().addShutdownHook(new Thread(sdkTracerProvider::close));
        return sdkTracerProvider;
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(name = "talnobex.jsk.operation.tracing.enabled", havingValue = "true")
    public OpenTelemetry configTracing(
            @Value("${talnobex.jsk.operation.OTLP_agent_host:localhost}") String agentHost,
            @Value("${talnobex.jsk.operation.OTLP_agent_port:4317}") String agentPort,
            @Value("${talnobex.jsk.operation.OTLP_api_key:1234}") String apiKey) {
        try {
            // Host and port default to localhost and 4317.
            var endpoint = "http://" + agentHost + ":" + agentPort;
            OpenTelemetry openTelemetry = openTelemetrySdk(endpoint, apiKey);
            // Operation gets its tracer from GlobalOpenTelemetry, so its spans reach this SDK only
            // after this runs; the OpenTelemetry API throws IllegalStateException if set is called
            // a second time.
            GlobalOpenTelemetry.set(openTelemetry);
            return openTelemetry;
        } catch (Exception e) {
            // Logs and rethrows, so a failure still aborts bean creation; only unchecked
            // exceptions can reach here, which is why throw e needs no throws clause.
            LogManager.getLogger(this).log(Level.ERROR, "OTLP connect failed");
            throw e;
        }
    }
}
