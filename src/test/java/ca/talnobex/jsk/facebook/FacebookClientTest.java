/*
 * Tests FacebookClient.authToken without network access by intercepting every
 * DefaultFacebookClient construction and scripting its fetch of the 'me' object. It checks how the
 * profile JSON is mapped into a map and how a failure is reported.
 */
package ca.talnobex.jsk.facebook;

import com.restfb.DefaultFacebookClient;
import com.restfb.Parameter;
import com.restfb.json.Json;
import com.restfb.json.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

class FacebookClientTest {

    /**
     * A null argument makes the fetch throw instead of answering, which drives the failure path.
     */
    private static MockedConstruction<DefaultFacebookClient> graphAnswers(String me) {
        return mockConstruction(DefaultFacebookClient.class, (client, context) -> {
            var fetch = when(client.fetchObject(eq("me"), eq(JsonObject.class), any(Parameter.class)));
            if (me == null) {
                fetch.thenThrow(new IllegalStateException("token expired"));
            } else {
                // Single quotes in the fixture are turned into double quotes before parsing.
                fetch.thenReturn(Json.parse(me.replace('\'', '"')).asObject());
            }
        });
    }

    @Test
    void profileSplitsTheNameAndReadsThePicture() throws Exception {
        // Only DefaultFacebookClient objects built inside this try block are stubbed.
        try (var graph = graphAnswers("{'name':'Ann Lee','email':'ann@example.com','id':'42','picture':{'data':{'url':'https://p/ann.jpg'}}}")) {
            assertThat(new FacebookClient().authToken("token")).isEqualTo(Map.of("name", "Ann Lee", "firstName", "Ann",
                    "lastName", "Lee", "email", "ann@example.com", "openId", "42", "pictureUrl", "https://p/ann.jpg"));
        }
        try (var graph = graphAnswers("{'name':'Bo','id':'7','picture':{}}")) {
            // Bo covers the edge cases: a one-word name gives an empty lastName, a missing email
            // becomes an empty string, and a picture without data leaves pictureUrl out of the
            // map.
            assertThat(new FacebookClient().authToken("token")).isEqualTo(Map.of("name", "Bo", "firstName", "Bo",
                    "lastName", "", "email", "", "openId", "7"));
        }
    }

    @Test
    void anyFailureIsWrappedAsFacebookAuthFailed() {
        try (var graph = graphAnswers(null)) {
            // The reported message is "Facebook auth failed, " followed by the cause's message.
            assertThatThrownBy(() -> new FacebookClient().authToken("token"))
                    .hasMessage("Facebook auth failed, token expired");
        }
    }
}
