/*
 * When enabled, this Spring configuration registers a RedisCacheClient built from the configured
 * host, unless the application already defines one.
 */
package ca.talnobex.jsk.redis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when talnobex.jsk.redis.enabled is exactly "true". The host falls back to localhost
 * when unset.
 */
@Configuration
@ConfigurationProperties(prefix = "talnobex.jsk.redis")
@ConditionalOnProperty(name = "talnobex.jsk.redis.enabled", havingValue = "true")
public class RedisAutoConfiguration {
    @Value("${talnobex.jsk.redis.host:localhost}")
    private String redis_host;

    /**
     * This is skipped when another RedisCacheClient bean exists, so an application can supply its
     * own; the host is read once, at startup.
     */
    @Bean
    @ConditionalOnMissingBean
    public RedisCacheClient getRedisCacheClient() {
        return new RedisCacheClient(this.redis_host);
    }
}
