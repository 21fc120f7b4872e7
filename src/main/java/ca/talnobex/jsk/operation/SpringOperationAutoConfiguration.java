/*
 * Registers the operation-tracing beans, all skipped unless talnobex.jsk.operation.enabled is
 * exactly "true". OperationBuilder looks up Operation in the context, and because Operation is
 * prototype-scoped, each build call gets a new instance named after the configured service. Every
 * bean here gives way to one the application already defines.
 */
package ca.talnobex.jsk.operation;

import io.jaegertracing.internal.JaegerTracer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@ConfigurationProperties("talnobex.jsk.operation")
@ConditionalOnProperty(name = "talnobex.jsk.operation.enabled", havingValue = "true")
public class SpringOperationAutoConfiguration {

  /**
   * Falls back to "-" when the service-name property is unset; the tracer bean reads the same
   * property again through its own parameter.
   */
  @Value("${talnobex.jsk.operation.service-name:-}")
  String serviceName;

  @Value("${talnobex.jsk.operation.agent-host:localhost}")
  String agentHost;

  @Bean
  @ConditionalOnMissingBean
  public OperationBuilder getOperationBuilder() {
    return new OperationBuilder();
  }

  @Bean
  @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  @ConditionalOnMissingBean
  public Operation getOperation() {
    return new Operation(this.serviceName, true);
  }

  @Bean
  @ConditionalOnMissingBean
  public JaegerTracer getTracer(
      @Value("${talnobex.jsk.operation.service-name:-}") String appName,
      @Value("${talnobex.jsk.operation.agent-host:localhost}") String agentHost) {
    // A const sampler with param 1 keeps every trace rather than a fraction, overriding any
    // sampler settings read from the environment.
    io.jaegertracing.Configuration.SamplerConfiguration samplerConfig =
        io.jaegertracing.Configuration.SamplerConfiguration.fromEnv()
            .withType("const")
            .withParam(1);

    // The agent host comes from the property (default localhost), but the port is always 6831,
    // replacing any port set in the environment.
    io.jaegertracing.Configuration.SenderConfiguration senderConfiguration =
        io.jaegertracing.Configuration.SenderConfiguration.fromEnv()
            .withAgentHost(agentHost)
            .withAgentPort(6831);

    io.jaegertracing.Configuration.ReporterConfiguration reporterConfig =
        io.jaegertracing.Configuration.ReporterConfiguration.fromEnv()
            .withLogSpans(true)
            .withSender(senderConfiguration);
    // The service name reported on spans is appName, which is "-" when the property is unset.
    io.jaegertracing.Configuration config =
        new io.jaegertracing.Configuration(appName)
            .withSampler(samplerConfig)
            .withReporter(reporterConfig);
    return config.getTracer();
  }
}
