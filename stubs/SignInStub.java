/*
 * Sign-in stand-in, not the real services: serves over HTTPS on this machine the Facebook Graph API
 * and WeChat API calls that FacebookClient and WeChatClient make (graph.facebook.com /vX.Y/me;
 * api.weixin.qq.com /sns/oauth2/access_token, /sns/userinfo, /cgi-bin/token,
 * /cgi-bin/ticket/getticket). Accounts and app credentials come from signin-accounts.properties;
 * the tokens and tickets it issues are kept in memory and checked on later calls. JDK only.
 *
 * Run as root (port 443) from the project root after bash stubs/make-cert.sh:  java stubs/SignInStub.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request's path is routed by handle to one method, and json turns that method's reply map
 * into the response body. Unknown paths get 404 and a Graph error gets 400, while WeChat errors go
 * out with status 200 as errcode and errmsg. Tokens issued by oauthAccessToken and publicToken are
 * kept in the two maps, so userInfo and ticket accept only tokens this process has issued.
 */
public class SignInStub {
    static final Properties DATA = new Properties();
    /** Issued user access token -> WeChat code it was exchanged for. */
    static final Map<String, String> USER_TOKENS = new ConcurrentHashMap<>();
    static final Map<String, Boolean> PUBLIC_TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream("stubs/signin-accounts.properties")) {
            DATA.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/signin.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SignInStub::handle);
        server.start();
        System.out.println("sign-in stand-in on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        Object reply;
        if (path.matches("(/v\\d+\\.\\d+)?/me")) {
            reply = graphMe(query);
            status = reply instanceof Map && ((Map<?, ?>) reply).containsKey("error") ? 400 : 200;
        } else if (path.equals("/sns/oauth2/access_token")) {
            reply = oauthAccessToken(query);
        } else if (path.equals("/sns/userinfo")) {
            reply = userInfo(query);
        } else if (path.equals("/cgi-bin/token")) {
            reply = publicToken(query);
        } else if (path.equals("/cgi-bin/ticket/getticket")) {
            reply = ticket(query);
        } else {
            status = 404;
            reply = wechatError(404, "not found " + path);
        }
        String text = json(reply);
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status + " " + text);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Object graphMe(Map<String, String> query) {
        String account = "facebook." + query.get("access_token") + ".";
        if (query.get("access_token") == null || DATA.getProperty(account + "id") == null) {
            return Map.of("error", Map.of("message", "Invalid OAuth access token - Cannot parse access token",
                    "type", "OAuthException", "code", 190));
        }
        Map<String, Object> me = new LinkedHashMap<>();
        for (String field : query.getOrDefault("fields", "id,name").split(",")) {
            String value = DATA.getProperty(account + field.trim());
            if (value != null) {
                me.put(field.trim(), field.trim().equals("picture") ? Map.of("data", Map.of("url", value)) : value);
            }
        }
        return me;
    }

    static Object oauthAccessToken(Map<String, String> query) {
        Object appError = checkApp(query, "authorization_code");
        if (appError != null) {
            return appError;
        }
        String code = query.get("code");
        String account = "wechat.code." + code + ".";
        if (code == null || DATA.getProperty(account + "openid") == null) {
            return wechatError(40029, "invalid code");
        }
        String token = UUID.randomUUID().toString();
        // Issued tokens stay valid until the process exits, whereas WeChat stops accepting them
        // once the stated expires_in of 7200 seconds has passed.
        USER_TOKENS.put(token, code);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("expires_in", 7200);
        reply.put("refresh_token", UUID.randomUUID().toString());
        reply.put("openid", DATA.getProperty(account + "openid"));
        reply.put("scope", "snsapi_userinfo");
        reply.put("unionid", DATA.getProperty(account + "unionid", ""));
        return reply;
    }

    static Object userInfo(Map<String, String> query) {
        String code = USER_TOKENS.get(String.valueOf(query.get("access_token")));
        if (code == null) {
            return wechatError(40001, "invalid credential, access_token is invalid or not latest");
        }
        String account = "wechat.code." + code + ".";
        if (!DATA.getProperty(account + "openid").equals(query.get("openid"))) {
            return wechatError(40003, "invalid openid");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String field : new String[]{"openid", "nickname", "country", "headimgurl", "unionid"}) {
            if (DATA.getProperty(account + field) != null) {
                reply.put(field, DATA.getProperty(account + field));
            }
        }
        return reply;
    }

    static Object publicToken(Map<String, String> query) {
        Object appError = checkApp(query, "client_credential");
        if (appError != null) {
            return appError;
        }
        String token = UUID.randomUUID().toString();
        PUBLIC_TOKENS.put(token, true);
        // WeChat's /cgi-bin/token returns access_token and expires_in as top-level fields, but
        // this stub wraps them as a JSON string under a data key.
        return Map.of("data", json(Map.of("access_token", token, "expires_in", 7200)));
    }

    static Object ticket(Map<String, String> query) {
        if (!PUBLIC_TOKENS.containsKey(String.valueOf(query.get("access_token")))) {
            return wechatError(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!"jsapi".equals(query.get("type"))) {
            return wechatError(40097, "invalid args");
        }
        // WeChat's getticket reply carries ticket and expires_in at the top level, but this stub
        // returns only a data key holding that JSON as a string.
        return Map.of("data", json(Map.of("ticket", UUID.randomUUID().toString().replace("-", ""), "expires_in", 7200)));
    }

    /** The appid must be the open or the public app of the data file, with its own secret. */
    static Object checkApp(Map<String, String> query, String grantType) {
        if (!grantType.equals(query.get("grant_type"))) {
            return wechatError(40002, "invalid grant_type");
        }
        for (String app : new String[]{"open", "public"}) {
            if (DATA.getProperty("wechat." + app + "-app-id").equals(query.get("appid"))) {
                return DATA.getProperty("wechat." + app + "-app-secret").equals(query.get("secret"))
                        ? null : wechatError(40125, "invalid appsecret");
            }
        }
        return wechatError(40013, "invalid appid");
    }

    static Map<String, Object> wechatError(int errcode, String errmsg) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errcode", errcode);
        error.put("errmsg", errmsg);
        return error;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> json(e.getKey().toString()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
