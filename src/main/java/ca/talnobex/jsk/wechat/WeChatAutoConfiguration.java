/*
 * When enabled, this Spring configuration registers a WeChatClient that holds the app id and
 * secret pairs for the open platform app and the public account app.
 */
package ca.talnobex.jsk.wechat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when talnobex.jsk.wechat.enabled is exactly "true".
 */
@Configuration
@ConfigurationProperties(prefix = "talnobex.jsk.wechat")
@ConditionalOnProperty(name = "talnobex.jsk.wechat.enabled", havingValue = "true")
public class WeChatAutoConfiguration {
    /**
     * Each property falls back to "-" when unset, so the client receives that string rather than
     * null.
     */
    @Value("${talnobex.jsk.wechat.open-app-id:-}")
    private String WX_OPEN_APP_ID;

    @Value("${talnobex.jsk.wechat.open-app-secret:-}")
    private String WX_OPEN_APP_SECRET;

    @Value("${talnobex.jsk.wechat.public-app-id:-}")
    private String WX_PUBLIC_APP_ID;

    @Value("${talnobex.jsk.wechat.public-app-secret:-}")
    private String WX_PUBLIC_APP_SECRET;

    /**
     * This is skipped when the application already defines a WeChatClient bean; values go in
     * constructor order: open id, open secret, public id, public secret.
     */
    @Bean
    @ConditionalOnMissingBean
    public WeChatClient getWeChatClient() {
        return new WeChatClient(this.WX_OPEN_APP_ID, this.WX_OPEN_APP_SECRET, this.WX_PUBLIC_APP_ID,
                this.WX_PUBLIC_APP_SECRET);
    }
}
