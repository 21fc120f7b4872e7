package ca.talnobex.jsk.http;

/**
 * Request methods sent by HttpClient.
 */
public enum HttpMethod {
    GET
}
