/*
 * Calls WeChat HTTP endpoints for OAuth login and for public account credentials, using the id and
 * secret of two apps given at construction. authCode runs login in two steps: it trades an
 * authorization code for an access token and open id, then fetches the user profile and maps it
 * into a flat map of user fields. fetchWXPublicTicket takes an access token such as the one
 * fetchWXPublicAccessToken returns. Each request builds its query string by concatenation and
 * treats an errcode field in the JSON body as a failure.
 */
package ca.talnobex.jsk.wechat;

import ca.talnobex.jsk.http.HttpClient;
import ca.talnobex.jsk.http.HttpClientResponse;
import ca.talnobex.jsk.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeChatClient {
    private String WX_OPEN_APP_ID;
    private String WX_OPEN_APP_SECRET;
    private String WX_PUBLIC_APP_ID;
    private String WX_PUBLIC_APP_SECRET;

    public WeChatClient(String WX_OPEN_APP_ID, String WX_OPEN_APP_SECRET, String WX_PUBLIC_APP_ID,
            String WX_PUBLIC_APP_SECRET) {
        this.WX_OPEN_APP_ID = WX_OPEN_APP_ID;
        this.WX_OPEN_APP_SECRET = WX_OPEN_APP_SECRET;
        this.WX_PUBLIC_APP_ID = WX_PUBLIC_APP_ID;
        this.WX_PUBLIC_APP_SECRET = WX_PUBLIC_APP_SECRET;
    }

    public String getWX_OPEN_APP_ID() {
        return this.WX_OPEN_APP_ID;
    }

    public String getWX_PUBLIC_APP_ID() {
        return this.WX_PUBLIC_APP_ID;
    }

    /**
     * Throws when the token response lacks access_token or openid, returns null if the profile
     * lookup yields null, and otherwise returns a map with seven keys.
     */
    public Map<String, Object> authCode(String code, String state) throws Exception {
        JSONObject accessTokenResult = fetchWXLoginResponse(code, state);

        // Missing fields become empty strings, so the single isEmpty check below catches both
        // absent and empty values; a value that is not a string fails the cast.
        String accessToken = accessTokenResult.opt("access_token") != null
                ? (String) accessTokenResult.get("access_token")
                : "";
        String userOpenId = accessTokenResult.opt("openid") != null
                ? (String) accessTokenResult.get("openid")
                : "";
        String refreshToken = accessTokenResult.opt("refresh_token") != null
                ? (String) accessTokenResult.get("refresh_token")
                : "";

        if (accessToken.isEmpty() || userOpenId.isEmpty()) {
            throw new Exception("wechat auth failed, can not get access_token");
        }

        JSONObject userDataResponse = fetchWXLoginUserResponse(accessToken, userOpenId);
        if (userDataResponse == null) {
            return null;
        }

        Map<String, Object> response = new HashMap<>();

        // openId is taken from unionid rather than openid and stays null when absent, unlike the
        // other fields, which default to empty strings.
        String openId = userDataResponse.opt("unionid") != null
                ? userDataResponse.get("unionid").toString()
                : null;

        String name = userDataResponse.opt("nickname") != null
                ? userDataResponse.get("nickname").toString()
                : "";

        String pictureUrl = userDataResponse.opt("headimgurl") != null
                ? userDataResponse.get("headimgurl").toString()
                : "";

        String locale = userDataResponse.opt("country") != null
                ? userDataResponse.get("country").toString()
                : "";

        // email and lastName are always empty, and firstName repeats the nickname.
        response.put("openId", openId);
        response.put("email", "");
        response.put("name", name);
        response.put("pictureUrl", pictureUrl);
        response.put("locale", locale);
        response.put("lastName", "");
        response.put("firstName", name);
        return response;
    }

    private JSONObject fetchWXLoginResponse(String code, String state) throws Exception {
        try {

            // "open" or "1" selects the open platform app, anything else the public account app
            String appId = !state.equalsIgnoreCase("open") && !state.equalsIgnoreCase("1") ? WX_PUBLIC_APP_ID
                    : WX_OPEN_APP_ID;

            String secret = !state.equalsIgnoreCase("open") && !state.equalsIgnoreCase("1") ? WX_PUBLIC_APP_SECRET
                    : WX_OPEN_APP_SECRET;

            String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                    appId + "&secret=" + secret + "&code=" + code +
                    "&grant_type=authorization_code";

            HttpClientResponse response = new HttpClient("wechat-token")
                    .URL(url)
                    .method(HttpMethod.GET)
                    .send();

            JSONObject result = new JSONObject(response.getBody());

            // Any errcode, even zero, counts as failure; a value that does not parse as a long
            // also throws and lands in the catch below.
            if (result.opt("errcode") != null) {
                long errcode = Long.parseLong(result.get("errcode").toString());
                String errmsg = result.opt("errmsg") != null ? (String) result.get("errmsg") : "";
                throw new Exception(errcode + " " + errmsg);
            }

            return result;
        } catch (Exception e) {
            // Every failure in the block, including the errcode exception above and any HTTP or
            // JSON parse error, is rethrown as a plain Exception carrying only the localized
            // message, so the original type and stack trace are dropped.
            throw new Exception("wechat fetch public access token failed, " + e.getLocalizedMessage());
        }

    }

    /**
     * This fetch has no catch, so client and JSON errors propagate unchanged; errmsg may be null
     * here and then prints as "null".
     */
    private JSONObject fetchWXLoginUserResponse(String accessToken, String openId) throws Exception {
        String url = "https://api.weixin.qq.com/sns/userinfo" + "?access_token="
                + accessToken
                + "&openid="
                + openId;

        HttpClientResponse response = new HttpClient("wechat-token")
                .URL(url)
                .method(HttpMethod.GET)
                .send();

        JSONObject result = new JSONObject(response.getBody());

        if (result.opt("errcode") != null) {
            String errcode = result.get("errcode").toString();
            String errmsg = (String) result.opt("errmsg");

            throw new Exception("wechat auth get user info failed, " + errcode + " " + errmsg);
        }

        return result;
    }

    /**
     * Uses the public account id and secret with the client_credential grant; the token is read
     * from a JSON string nested under the data field, not from the top level.
     */
    public String fetchWXPublicAccessToken() throws Exception {
        try {
            String grantType = "client_credential";
            String appId = WX_PUBLIC_APP_ID;
            String secret = WX_PUBLIC_APP_SECRET;

            String url = "https://api.weixin.qq.com/cgi-bin/token?grant_type=" +
                    grantType + "&appid=" + appId + "&secret=" + secret;

            HttpClientResponse response = new HttpClient("wechat-token")
                    .URL(url)
                    .method(HttpMethod.GET)
                    .send();

            JSONObject result = new JSONObject(response.getBody());

            if (result.opt("errcode") != null) {
                long errcode = Long.parseLong(result.get("errcode").toString());
                String errmsg = result.opt("errmsg") != null ? (String) result.get("errmsg") : "";
                throw new Exception(errcode + " " + errmsg);
            }

            JSONObject data = new JSONObject((String) result.get("data"));
            return (String) data.get("access_token");

        } catch (Exception e) {
            throw new Exception("wechat fetch public access token failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * Requests a jsapi ticket with the given token; the ticket, too, is parsed out of the JSON
     * string stored under data, and any failure is rethrown with the ticket error message.
     */
    public String fetchWXPublicTicket(String token) throws Exception {
        try {
            String requestType = "jsapi";

            String url = "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" +
                    token + "&type=" + requestType;

            HttpClientResponse response = new HttpClient("wechat-token")
                    .URL(url)
                    .method(HttpMethod.GET)
                    .send();

            JSONObject result = new JSONObject(response.getBody());

            if (result.opt("errcode") != null) {
                long errcode = Long.parseLong(result.get("errcode").toString());
                String errmsg = result.opt("errmsg") != null ? (String) result.get("errmsg") : "";
                throw new Exception(errcode + " " + errmsg);
            }

            JSONObject data = new JSONObject((String) result.get("data"));
            return (String) data.get("ticket");
        } catch (Exception e) {
            throw new Exception("wechat fetch ticket failed, " + e.getLocalizedMessage());
        }
    }
}
