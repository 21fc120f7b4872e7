package ca.talnobex.jsk.google;

/**
 * Holds the Google client id that GoogleClientAutoConfiguration is configured with.
 */
public class GoogleClient {
    private final String clientId;

    public GoogleClient(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
