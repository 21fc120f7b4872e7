/*
 * Supplies a FacebookClient bean to the Spring context when the Facebook switch property is on;
 * the client holds no configuration of its own, so each access token is passed per call.
 */
package ca.talnobex.jsk.facebook;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registered only when talnobex.jsk.facebook.enabled is exactly "true"; if the property is missing,
 * it stays off.
 */
@Configuration
@ConfigurationProperties(prefix = "talnobex.jsk.facebook")
@ConditionalOnProperty(name = "talnobex.jsk.facebook.enabled", havingValue = "true")
public class FacebookAutoConfiguration {

    /**
     * Skipped if the context already holds a FacebookClient bean, so an application can replace
     * this default.
     */
    @Bean
    @ConditionalOnMissingBean
    public FacebookClient getFacebookClient() {
        return new FacebookClient();
    }
}
