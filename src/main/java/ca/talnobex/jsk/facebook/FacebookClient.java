/*
 * Turns a Facebook user access token into a flat profile map by asking the Graph API, through
 * RestFB, for the token owner's name, email, picture and id. The map may hold name, firstName,
 * lastName, email, openId and pictureUrl; missing text fields default to empty strings, and any
 * failure is rethrown as a plain Exception.
 */
package ca.talnobex.jsk.facebook;

import com.restfb.DefaultFacebookClient;
import com.restfb.Parameter;
import com.restfb.Version;
import com.restfb.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class FacebookClient {

    public Map<String, Object> authToken(String accessToken) throws Exception {
        try {
            DefaultFacebookClient fbClient = new DefaultFacebookClient(accessToken, Version.LATEST);
            // Fetches the profile of the token's owner; the token itself selects the user, so no
            // user id is passed.
            JsonObject result = fbClient.fetchObject("me", JsonObject.class, Parameter.with("fields", "name,email, picture, id"));

            if (result == null) {
                return null;
            }
            Map<String, Object> response = new HashMap<>();

            String name = result.getString("name", "");
            response.put("name", name);

            // An empty name adds neither firstName nor lastName; otherwise the first space splits
            // it, so "Ana Maria Lopez" gives firstName "Ana" and lastName "Maria Lopez", while
            // "Cher" gives firstName "Cher" and an empty lastName.
            if (!name.isEmpty()) {
                if (name.split(" ").length == 1) {
                    response.put("firstName", name);
                    response.put("lastName", "");
                } else if (name.split(" ").length >= 2) {
                    response.put("firstName", name.split(" ")[0]);
                    response.put("lastName", name.split(" ", 2)[1]);
                }
            }

            String email = result.getString("email", "");
            response.put("email", email);

            String id = result.getString("id", "");
            response.put("openId", id);

            // The picture object nests its URL under data, so pictureUrl is added only when both
            // levels exist.
            JsonObject picture = (JsonObject) result.get("picture");
            if (picture != null) {
                JsonObject pictureData = (JsonObject) picture.get("data");
                if (pictureData != null) {
                    String pictureUrl = pictureData.getString("url", "");
                    response.put("pictureUrl", pictureUrl);
                }
            }

            return response;
        } catch (Exception e) {
            // Only the localized message survives here; the original exception is not attached as
            // the cause.
            throw new Exception("Facebook auth failed, " + e.getLocalizedMessage());
        }
    }
}
