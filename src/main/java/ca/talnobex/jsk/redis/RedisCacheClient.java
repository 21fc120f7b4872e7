package ca.talnobex.jsk.redis;

/**
 * Holds the Redis host that RedisAutoConfiguration is configured with.
 */
public class RedisCacheClient {
    private final String host;

    public RedisCacheClient(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
