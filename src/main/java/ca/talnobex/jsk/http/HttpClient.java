package ca.talnobex.jsk.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Named request builder over the JDK's HTTP client: new HttpClient(name).URL(url).method(m).send().
 */
public class HttpClient {
    private static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newHttpClient();

    private final String name;
    private String url;
    private HttpMethod method = HttpMethod.GET;

    public HttpClient(String name) {
        this.name = name;
    }

    public HttpClient URL(String url) {
        this.url = url;
        return this;
    }

    public HttpClient method(HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * Performs the request and returns its body; a status other than 2xx does not throw.
     */
    public HttpClientResponse send() throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .method(method.name(), HttpRequest.BodyPublishers.noBody())
                .build();
        return new HttpClientResponse(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
