// Stand-in for the cloud service's account endpoints (part of the Backend stand-in).
package standin;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

class Accounts {

    static void register(Backend b) {
        // Both log-in forms check the user's password; beta_token/get also gives the plan times.
        b.route("POST", "/api/tunny/beta_token/get", call -> {
            Backend.User u = check(b, call.json());
            if (u == null) {
                return Backend.reply(400, "{\"detail\":\"用户名或密码错误\"}");
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("token", b.issueToken(u.username));
            info.put("user_id", u.user_id);
            info.put("start_time", u.start_time);
            info.put("end_time", u.end_time);
            info.put("today_expire_time", u.today_expire_time);
            info.put("is_expire", u.is_expire);
            return Backend.reply(200, info);
        });
        b.route("POST", "/api/tunny/token/get", call -> {
            Backend.User u = check(b, call.json());
            return u == null ? Backend.reply(400, "{\"detail\":\"用户名或密码错误\"}")
                    : Backend.reply(200, token(b.issueToken(u.username)));
        });
    }

    static Map<String, String> token(String token) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("token", token);
        return m;
    }

    private static Backend.User check(Backend b, JsonObject body) {
        String name = body.has("username") ? body.get("username").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        Backend.User u = b.users.get(name);
        return u != null && u.password.equals(password) ? u : null;
    }
}
