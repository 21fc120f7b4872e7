package ca.talnobex.jsk.http;

/**
 * What HttpClient.send returns: the response body, whatever the status.
 */
public class HttpClientResponse {
    private final String body;

    public HttpClientResponse(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
