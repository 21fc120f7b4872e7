/*
 * Supplies a GoogleClient bean, built with the configured client id, when the Google switch
 * property is on and no other GoogleClient bean is defined.
 */
package ca.talnobex.jsk.google;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when talnobex.jsk.google.enabled is exactly "true".
 */
@Configuration
@ConfigurationProperties(prefix = "talnobex.jsk.google")
@ConditionalOnProperty(name = "talnobex.jsk.google.enabled", havingValue = "true")
public class GoogleClientAutoConfiguration {

    /**
     * Falls back to "-" when client-id is unset, so the bean is still created instead of startup
     * failing on an unresolved placeholder.
     */
    @Value("${talnobex.jsk.google.client-id:-}")
    private String GOOGLE_CLIENT_ID;

    @Bean
    @ConditionalOnMissingBean
    public GoogleClient getGoogleClient() {
        return new GoogleClient(GOOGLE_CLIENT_ID);
    }
}
