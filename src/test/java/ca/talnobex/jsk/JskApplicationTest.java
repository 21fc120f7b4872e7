package ca.talnobex.jsk;

import ca.talnobex.jsk.facebook.FacebookClient;
import ca.talnobex.jsk.globalConfig.Versioning;
import ca.talnobex.jsk.google.GoogleClient;
import ca.talnobex.jsk.operation.OperationBuilder;
import ca.talnobex.jsk.redis.RedisCacheClient;
import ca.talnobex.jsk.wechat.WeChatClient;

import io.jaegertracing.internal.JaegerTracer;
import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.metrics.GlobalMeterProvider;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class JskApplicationTest {
    private static final List<Class<?>> MODULE_BEANS = List.of(FacebookClient.class, WeChatClient.class,
            GoogleClient.class, RedisCacheClient.class, OperationBuilder.class, JaegerTracer.class, OpenTelemetry.class,
            SdkMeterProvider.class);

    @Test
    void enabledModulesRegisterTheirBeansAndVersioningHoldsItsProperties() {
        GlobalOpenTelemetry.resetForTest();
        try (ConfigurableApplicationContext context = SpringApplication.run(JskApplication.class,
                "--talnobex.jsk.facebook.enabled=true", "--talnobex.jsk.wechat.enabled=true",
                "--talnobex.jsk.google.enabled=true", "--talnobex.jsk.google.client-id=google-id",
                "--talnobex.jsk.redis.enabled=true", "--talnobex.jsk.operation.enabled=true",
                "--talnobex.jsk.operation.tracing.enabled=true", "--talnobex.jsk.operation.metric.enabled=true",
                "--talnobex.jsk.operation.OTLP_agent_host=127.0.0.1", "--talnobex.jsk.operation.OTLP_agent_port=1",
                "--talnobex.jsk.versioning.serviceName=shop", "--talnobex.jsk.versioning.podName=pod-1")) {
            MODULE_BEANS.forEach(type -> assertThat(context.getBeansOfType(type)).as(type.getName()).hasSize(1));
            assertThat(context.getBean(GoogleClient.class).getClientId()).isEqualTo("google-id");
            assertThat(context.getBean(RedisCacheClient.class).getHost()).isEqualTo("localhost");
            assertThat(GlobalOpenTelemetry.getTracerProvider()).isSameAs(context.getBean(OpenTelemetry.class).getTracerProvider());
            assertThat(GlobalMeterProvider.get()).isSameAs(context.getBean(SdkMeterProvider.class));

            assertThat(Versioning.serviceName).isEqualTo("shop");
            assertThat(Versioning.pod).isEqualTo("pod-1");
            assertThat(Versioning.version).isEqualTo("-");
        }
    }

    @Test
    void noModuleIsRegisteredUnlessEnabled() {
        try (ConfigurableApplicationContext context = SpringApplication.run(JskApplication.class,
                "--talnobex.jsk.facebook.enabled=false")) {
            MODULE_BEANS.forEach(type -> assertThat(context.getBeansOfType(type)).as(type.getName()).isEmpty());
            assertThat(Versioning.serviceName).isEqualTo("-");
        }
    }
}
