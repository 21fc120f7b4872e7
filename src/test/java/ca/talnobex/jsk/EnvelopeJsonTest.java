/*
 * Checks the JSON shape of the four response and event envelopes by serialising each one and
 * comparing JSON trees with the expected text, so key order and whitespace do not matter. The
 * cases cover plain results, both APIError layouts, RPCError, and the event body's timestamp
 * format and content-type default.
 */
package ca.talnobex.jsk;

import ca.talnobex.jsk.http.HttpResponseBody;
import ca.talnobex.jsk.http.ResponseBody;
import ca.talnobex.jsk.message.MessageEventBody;
import ca.talnobex.jsk.message.MessageResponseBody;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class EnvelopeJsonTest {
    /**
     * Registers any Jackson modules found on the classpath, for example support for java.time
     * values such as the event timestamp.
     */
    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    private void assertJson(Object body, String expected) throws Exception {
        // Expected strings use single quotes for readability, and these are swapped for double
        // quotes before parsing, so an expected value cannot itself contain a quote character.
        assertThat(mapper.readTree(mapper.writeValueAsString(body))).isEqualTo(mapper.readTree(expected.replace('\'', '"')));
    }

    @Test
    void httpResponseBodyCarriesResultOrAPIError() throws Exception {
        assertJson(HttpResponseBody.result("ok", "done"), "{'result':'ok','message':'done','error':null}");
        // The one-argument error gives errorCode 10000 and no debugMessage, and the null
        // debugMessage is left out of the error object.
        assertJson(HttpResponseBody.error(new Exception("boom")),
                "{'result':null,'message':null,'error':{'message':'boom','errorCode':10000}}");
        assertJson(HttpResponseBody.error(new Exception("boom"), "failed", "db down", 503, Map.of("field", "name")),
                "{'result':null,'message':'failed','error':{'message':'boom','debugMessage':'db down',"
                        + "'errorCode':503,'errorDetail':{'field':'name'}}}");
    }

    @Test
    void responseBodyCarriesResultOrAPIError() throws Exception {
        assertJson(ResponseBody.result("ok"), "{'result':'ok','message':null,'success':null,'error':null}");
        assertJson(ResponseBody.error(new Exception("boom"), "failed", "E42", "bad input"),
                "{'result':null,'message':'failed','success':null,"
                        + "'error':{'message':'boom','code':'E42','errorMessage':'bad input'}}");
        // When a String comes first, that argument ends up in the envelope's message rather than
        // in the error's code, so the error object has no code.
        assertJson(ResponseBody.error("E7", new Exception("boom"), "bad input"),
                "{'result':null,'message':'E7','success':null,'error':{'message':'boom','errorMessage':'bad input'}}");
    }

    @Test
    void messageEnvelopesCarryRPCErrorAndEventFields() throws Exception {
        assertJson(MessageResponseBody.result(3), "{'result':3,'message':null,'error':null}");
        assertJson(MessageResponseBody.error(new Exception("boom"), "failed", 7),
                "{'result':null,'message':'failed','error':{'message':'boom','debugMessage':null,'errorCode':7}}");
        // Built with an empty content type, the event is expected to carry application/json; the
        // last assertion shows that a non-empty type is kept as given.
        MessageEventBody<Map<String, Integer>> event = MessageEventBody.data(Map.of("id", 1), "orders", "created", "");
        // Formats the event's own timestamp with the same dd-MM-yyyy HH:mm:ss pattern, so the
        // check holds whenever the event was built.
        assertJson(event, "{'timestamp':'" + event.getTimestamp().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"))
                + "','source':'orders','event':'created','contentType':'application/json','data':{'id':1}}");
        // A fixed timestamp string survives reading and writing back unchanged, which shows that
        // the pattern is used in both directions.
        assertThat(mapper.writeValueAsString(mapper.readValue("{\"timestamp\":\"05-03-2024 14:07:09\"}", MessageEventBody.class)))
                .contains("\"timestamp\":\"05-03-2024 14:07:09\"");
        assertThat(MessageEventBody.data(1, "orders", "created", "text/plain").getContentType()).isEqualTo("text/plain");
    }
}
