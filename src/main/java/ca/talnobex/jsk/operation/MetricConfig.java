/*
 * Spring configuration that, when talnobex.jsk.operation.metric.enabled is true, builds an
 * OpenTelemetry SDK meter provider and registers it as the global provider that GlobalMetric
 * reads. It also starts a reader that pushes the provider's metrics over OTLP gRPC once a second.
 * The resource it attaches names the service and gives the process a random instance id.
 */
package ca.talnobex.jsk.operation;

import ca.talnobex.jsk.globalConfig.Versioning;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder;
import io.opentelemetry.sdk.metrics.export.IntervalMetricReader;
import io.opentelemetry.sdk.resources.Resource;

import java.util.Collections;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricConfig {
    String SERVICE_NAME_LABEL = "service.name";
    String SERVICE_INSTANCE_ID = "service.instance.id";
    /**
     * service.instance.id is a fresh random UUID on each call, so every provider built here reports
     * as a distinct instance. Because the merged resource takes precedence, service.name replaces
     * the default resource's value.
     */
    public Resource resource(String serviceName) {
        return Resource.getDefault()
                .merge(Resource.create(
                        Attributes.builder()
                                .put(SERVICE_NAME_LABEL, serviceName)
                                .put(SERVICE_INSTANCE_ID, UUID.randomUUID().toString())
                                .build()));
    }

    @Bean
    @ConditionalOnProperty(name = "talnobex.jsk.operation.metric.enabled", havingValue = "true")
    public SdkMeterProvider meterProvider(
            @Value("${talnobex.jsk.operation.OTLP_agent_host:localhost}") String agentHost,
            @Value("${talnobex.jsk.operation.OTLP_agent_port:4317}") String agentPort) {
        SdkMeterProviderBuilder meterProviderBuilder = SdkMeterProvider.builder()
                .setResource(resource(Versioning.serviceName));

        // Host and port default to localhost and 4317, joined as scheme, host, colon and port.
        var endpoint = "http://" + agentHost + ":" + agentPort;
        OtlpGrpcMetricExporter metricExporter =
                OtlpGrpcMetricExporter.builder()
                        .setEndpoint(endpoint)
                        .build();
        // Registering globally is what lets GlobalMetric.getMeter, which goes through
        // GlobalMeterProvider, reach this provider.
        SdkMeterProvider meterProvider = meterProviderBuilder
                .buildAndRegisterGlobal();

        // The exporter is not attached to the provider itself: this reader starts at once, pulls
        // from the provider every 1000 ms and hands the results to the exporter.
        IntervalMetricReader intervalMetricReader =
                IntervalMetricReader.builder()
                        .setMetricExporter(metricExporter)
                        .setMetricProducers(Collections.singleton(meterProvider))
                        .setExportIntervalMillis(1000)
                        .buildAndStart();

        // Stops the periodic reader when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(intervalMetricReader::shutdown));
        return meterProvider;
    }

}
