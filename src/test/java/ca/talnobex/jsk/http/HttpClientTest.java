/*
 * Starts a local JDK HTTP server that echoes the request path and method as JSON. It then checks
 * that HttpClient sends GET with the query intact and returns the body even for a 404.
 */
package ca.talnobex.jsk.http;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HttpClientTest {

    @Test
    void getReturnsTheBodyWhateverTheStatus() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"path\":\"" + exchange.getRequestURI() + "\",\"method\":\"" + exchange.getRequestMethod() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // Only the exact path /missing gets 404. The length passed is the byte count, so the
            // body is encoded before the headers are sent.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertThat(new HttpClient("test").URL(base + "/token?a=1").method(HttpMethod.GET).send().getBody())
                    .isEqualTo("{\"path\":\"/token?a=1\",\"method\":\"GET\"}");
            // The 404 reply still yields its body rather than an exception.
            assertThat(new HttpClient("test").URL(base + "/missing").method(HttpMethod.GET).send().getBody())
                    .isEqualTo("{\"path\":\"/missing\",\"method\":\"GET\"}");
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
