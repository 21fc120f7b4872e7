/*
 * Tests WeChatClient without network access by intercepting every HttpClient construction. Each
 * mock records the URL it is given and answers send() with a canned JSON reply chosen by matching
 * that URL. The tests then check the URLs built at each step, the mapping of the user profile, and
 * the messages of errors raised from WeChat error replies.
 */
package ca.talnobex.jsk.wechat;

import ca.talnobex.jsk.http.HttpClient;
import ca.talnobex.jsk.http.HttpClientResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

class WeChatClientTest {
    /**
     * Fixtures use single quotes, which are turned into double quotes when replied.
     */
    private static final String TOKEN = "{'access_token':'AT','openid':'o1','refresh_token':'RT'}";
    private static final String USER = "{'nickname':'Wei','headimgurl':'https://p/wei.jpg','country':'CN','unionid':'u1'}";

    /**
     * Two credential pairs, open and public; the state passed to authCode picks which pair a token
     * request uses.
     */
    private final WeChatClient client = new WeChatClient("open-id", "open-secret", "public-id", "public-secret");
    /**
     * Every URL given to any mocked HttpClient in the current test, in call order, across all
     * constructions.
     */
    private final List<String> urls = new ArrayList<>();

    /** Each HttpClient built answers with the reply after the first key (in order) that its URL contains. */
    private MockedConstruction<HttpClient> replies(String... keysAndReplies) {
        return mockConstruction(HttpClient.class, (http, context) -> {
            // Each construction gets its own holder, so send answers for the URL of that same
            // client.
            AtomicReference<String> url = new AtomicReference<>();
            when(http.URL(anyString())).thenAnswer(call -> {
                url.set(call.getArgument(0));
                urls.add(url.get());
                return http;
            });
            when(http.method(any())).thenReturn(http);
            when(http.send()).thenAnswer(call -> {
                int key = 0;
                // Scans the keys at even indices in order; a URL that matches no key runs past the
                // array and throws ArrayIndexOutOfBoundsException. For example, with keys
                // access_token then userinfo, a userinfo URL fails at index 0, matches at index 2
                // and gets USER.
                while (!url.get().contains(keysAndReplies[key])) {
                    key += 2;
                }
                return new HttpClientResponse(keysAndReplies[key + 1].replace('\'', '"'));
            });
        });
    }

    @Test
    void authCodeUsesTheAppOfTheStateAndMapsTheProfile() throws Exception {
        try (var http = replies("/sns/oauth2/access_token", TOKEN, "/sns/userinfo", USER)) {
            // locale comes from country and openId from unionid; firstName takes the whole
            // nickname, and lastName and email are empty.
            assertThat(client.authCode("C1", "open")).isEqualTo(Map.of("openId", "u1", "email", "", "name", "Wei",
                    "pictureUrl", "https://p/wei.jpg", "locale", "CN", "lastName", "", "firstName", "Wei"));
            // State 1 uses the open credentials just like state open, as the third URL shows.
            client.authCode("C2", "1");
            client.authCode("C3", "public");
        }
        assertThat(urls.get(0)).contains("appid=open-id&secret=open-secret&code=C1");
        assertThat(urls.get(1)).contains("/sns/userinfo?access_token=AT&openid=o1");
        assertThat(urls.get(2)).contains("appid=open-id&secret=open-secret&code=C2");
        // Index 4, not 3: each authCode makes two requests, token then userinfo, so the token
        // request for C3 is the fifth URL.
        assertThat(urls.get(4)).contains("appid=public-id&secret=public-secret&code=C3");
    }

    @Test
    void authCodeFailsOnWeChatErrorsAndAMissingToken() {
        // Keys are tried in order, so code=BAD and code=EMPTY must come before the general
        // access_token path that those URLs also contain.
        try (var http = replies("code=BAD", "{'errcode':40029,'errmsg':'invalid code'}",
                "code=EMPTY", "{'openid':'o1'}", "/sns/oauth2/access_token", TOKEN,
                "/sns/userinfo", "{'errcode':40001,'errmsg':'invalid credential'}")) {
            assertThatThrownBy(() -> client.authCode("BAD", "open")).hasMessageEndingWith(", 40029 invalid code");
            // A reply that has neither an access_token nor an errcode still fails, with its own
            // message.
            assertThatThrownBy(() -> client.authCode("EMPTY", "open"))
                    .hasMessage("wechat auth failed, can not get access_token");
            assertThatThrownBy(() -> client.authCode("C1", "open"))
                    .hasMessage("wechat auth get user info failed, 40001 invalid credential");
        }
    }

    @Test
    void publicTokenAndTicketAreReadFromTheDataString() throws Exception {
        // After the quote swap, each reply is {"data":"..."} whose data is itself a JSON string
        // with escaped quotes, for example {\"access_token\":\"PT\"}.
        try (var http = replies("/cgi-bin/token", "{'data':'{\\'access_token\\':\\'PT\\'}'}",
                "access_token=PT", "{'data':'{\\'ticket\\':\\'TK\\'}'}", "access_token=OLD", "{'errcode':40001,'errmsg':'invalid'}")) {
            assertThat(client.fetchWXPublicAccessToken()).isEqualTo("PT");
            assertThat(client.fetchWXPublicTicket("PT")).isEqualTo("TK");
            // OLD matches only the last key, so the ticket request gets the errcode reply,
            // reported as "wechat fetch ticket failed, " followed by errcode and errmsg.
            assertThatThrownBy(() -> client.fetchWXPublicTicket("OLD")).hasMessage("wechat fetch ticket failed, 40001 invalid");
        }
        // The public-token request uses the client_credential grant with the public credential
        // pair.
        assertThat(urls.get(0)).contains("grant_type=client_credential&appid=public-id&secret=public-secret");
        assertThat(urls.get(1)).contains("access_token=PT&type=jsapi");
    }
}
