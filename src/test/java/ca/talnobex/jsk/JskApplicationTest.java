/*
 * Boots the Spring application twice. With every module switched on, it checks that each module
 * registers exactly one bean of its type and that configured properties reach the beans and the
 * static Versioning fields. The same run checks that a finished operation's span reaches a local
 * gRPC trace collector carrying the configured API key header. With modules left off, it checks
 * that none of those beans exist and that Versioning keeps its '-' default.
 */
package ca.talnobex.jsk;

import ca.talnobex.jsk.facebook.FacebookClient;
import ca.talnobex.jsk.globalConfig.Versioning;
import ca.talnobex.jsk.google.GoogleClient;
import ca.talnobex.jsk.operation.Operation;
import ca.talnobex.jsk.operation.OperationBuilder;
import ca.talnobex.jsk.redis.RedisCacheClient;
import ca.talnobex.jsk.wechat.WeChatClient;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.jaegertracing.internal.JaegerTracer;
import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.metrics.GlobalMeterProvider;
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class JskApplicationTest {
    /**
     * One bean type per module; both tests loop over this list, so a new module's bean type
     * belongs here.
     */
    private static final List<Class<?>> MODULE_BEANS = List.of(FacebookClient.class, WeChatClient.class,
            GoogleClient.class, RedisCacheClient.class, OperationBuilder.class, JaegerTracer.class, OpenTelemetry.class,
            SdkMeterProvider.class);

    @Test
    void enabledModulesRegisterTheirBeansAndVersioningHoldsItsProperties() throws Exception {
        // The global OpenTelemetry instance can be set only once per JVM, so it is reset before
        // the context installs its own. Otherwise an earlier install by another test would break
        // the identity checks below.
        GlobalOpenTelemetry.resetForTest();
        AtomicReference<String> apiKey = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, which is then passed to the app as the OTLP agent
        // port. The trace service overrides nothing, so exports are answered with gRPC's default
        // UNIMPLEMENTED status; only the header captured by the interceptor matters.
        Server collector = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerInterceptors.intercept(new TraceServiceGrpc.TraceServiceImplBase() {}, new ServerInterceptor() {
                    @Override
                    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                        // Keeps the api-key metadata of the latest call; an AtomicReference is
                        // used because calls run on gRPC threads, not on the test thread.
                        apiKey.set(headers.get(Metadata.Key.of("api-key", Metadata.ASCII_STRING_MARSHALLER)));
                        return next.startCall(call, headers);
                    }
                })).build().start();
        try (ConfigurableApplicationContext context = SpringApplication.run(JskApplication.class,
                "--talnobex.jsk.facebook.enabled=true", "--talnobex.jsk.wechat.enabled=true",
                "--talnobex.jsk.google.enabled=true", "--talnobex.jsk.google.client-id=google-id",
                "--talnobex.jsk.redis.enabled=true", "--talnobex.jsk.operation.enabled=true",
                "--talnobex.jsk.operation.tracing.enabled=true", "--talnobex.jsk.operation.metric.enabled=true",
                "--talnobex.jsk.operation.OTLP_agent_host=127.0.0.1", "--talnobex.jsk.operation.OTLP_agent_port=" + collector.getPort(), "--talnobex.jsk.operation.OTLP_api_key=key-1",
                "--talnobex.jsk.versioning.serviceName=shop", "--talnobex.jsk.versioning.podName=pod-1")) {
            // hasSize(1) catches both a missing bean and a bean registered twice, and the as()
            // label names the type that failed.
            MODULE_BEANS.forEach(type -> assertThat(context.getBeansOfType(type)).as(type.getName()).hasSize(1));
            assertThat(context.getBean(GoogleClient.class).getClientId()).isEqualTo("google-id");
            // No redis host was passed, so this checks the host that the module falls back to.
            assertThat(context.getBean(RedisCacheClient.class).getHost()).isEqualTo("localhost");
            // Identity checks: the providers the context created must be the very instances
            // installed as globals.
            assertThat(GlobalOpenTelemetry.getTracerProvider()).isSameAs(context.getBean(OpenTelemetry.class).getTracerProvider());
            assertThat(GlobalMeterProvider.get()).isSameAs(context.getBean(SdkMeterProvider.class));

            assertThat(Versioning.serviceName).isEqualTo("shop");
            assertThat(Versioning.pod).isEqualTo("pod-1");
            // No version property was given, so version stays at the '-' placeholder.
            assertThat(Versioning.version).isEqualTo("-");

            // Starting and finishing an operation ends one span. forceFlush then pushes it to the
            // collector, waiting at most ten seconds, before the captured header is read.
            Operation operation = new Operation("checkout");
            operation.start();
            operation.finish();
            ((OpenTelemetrySdk) context.getBean(OpenTelemetry.class)).getSdkTracerProvider().forceFlush().join(10, TimeUnit.SECONDS);
            // key-1 shows that the configured OTLP_api_key travels as the api-key header on
            // export.
            assertThat(apiKey.get()).isEqualTo("key-1");
        } finally {
            // Done in finally so that the port is freed even when an assertion fails.
            collector.shutdownNow();
        }
    }

    @Test
    void noModuleIsRegisteredUnlessEnabled() {
        // Only facebook is named, and it is set to false; every other module is left unset, so
        // this checks that an absent flag also means off.
        try (ConfigurableApplicationContext context = SpringApplication.run(JskApplication.class,
                "--talnobex.jsk.facebook.enabled=false")) {
            MODULE_BEANS.forEach(type -> assertThat(context.getBeansOfType(type)).as(type.getName()).isEmpty());
            // Versioning is static and other tests set serviceName, so this expects a context
            // started without the property to put '-' back.
            assertThat(Versioning.serviceName).isEqualTo("-");
        }
    }
}
