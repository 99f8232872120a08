// Stand-in for the cloud service's account-and-settings endpoints (part of the Backend stand-in):
// token refresh, password change, feedback, version check with its APK, customer-service contacts.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Mine {

    /** The rule the client's password filter names: digit, upper, lower, other, 8 to 30 long. */
    static final Pattern PASSWORD = Pattern.compile("(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=.*[^a-zA-Z0-9]).{8,30}");

    /** The release this server offers. */
    static final int OFFERED_CODE = 1000300;
    static final String OFFERED_NAME = "1.5.016";

    /** Feedback received, as "user: text". */
    static final List<String> FEEDBACK = new CopyOnWriteArrayList<>();

    static void register(Backend b) {
        byte[] apk = apk();

        // A new token for the caller's; the old one stops working.
        b.route("POST", "/api/tunny/token/refresh", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            b.tokens.remove(call.header("Authorization").replaceFirst("^JWT ", ""));
            return Backend.reply(200, Accounts.token(b.issueToken(u.username)));
        });

        // 400 {"code":678} when the old password is wrong, {"code":679} when the new one breaks the rule.
        b.route("PATCH", "/api/tunny/users/update_password", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            String old = string(call, "old_password");
            String now = string(call, "new_password");
            if (!u.password.equals(old)) {
                return Backend.reply(400, "{\"code\":678}");
            }
            if (!PASSWORD.matcher(now).matches()) {
                return Backend.reply(400, "{\"code\":679}");
            }
            u.password = now;
            Backend.log("password changed: " + u.username);
            return Backend.reply(200, null);
        });

        b.route("POST", "/api/mule/beta_feedback", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            String content = string(call, "content");
            if (content.isEmpty()) {
                return Backend.reply(400, "{\"detail\":\"反馈内容为空\"}");
            }
            FEEDBACK.add(u.username + ": " + content);
            Backend.log("feedback " + u.username + ": " + content);
            return Backend.reply(201, null);
        });

        // Latest when the client's version code is not below the offered one.
        b.route("POST", "/api/mule/check_version", call -> {
            if (b.user(call) == null) {
                return unauthorized();
            }
            int code = call.json().has("version_code") ? call.json().get("version_code").getAsInt() : 0;
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("is_latest", code >= OFFERED_CODE);
            if (code < OFFERED_CODE) {
                res.put("version_name", OFFERED_NAME);
                res.put("content", "1. 优化画面流畅度\n2. 修复已知问题");
                res.put("is_force", false);
                res.put("download_url", "https://" + b.host + ":443/download/cloudphone-" + OFFERED_NAME + ".apk");
            }
            return Backend.reply(200, res);
        });

        b.route("GET", "/download/cloudphone-" + Pattern.quote(OFFERED_NAME) + "\\.apk", call -> {
            Backend.log("apk served: " + apk.length + " bytes");
            return Backend.reply(200, apk);
        });

        b.route("GET", "/api/mule/get_contact_information", call -> {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("default_service_telephone", "400-800-1234");
            info.put("default_qq_group", "123456789");
            info.put("default_qq_group_key_android", "standinAndroidKey");
            info.put("default_qq_group_key_ios", "standinIosKey");
            return Backend.reply(200, info);
        });
    }

    private static Object[] unauthorized() {
        return Backend.reply(401, "{\"detail\":\"身份认证信息未提供或已过期\"}");
    }

    private static String string(Backend.Call call, String key) {
        return call.json().has(key) && !call.json().get(key).isJsonNull() ? call.json().get(key).getAsString() : "";
    }

    /** A small package file: a zip holding a manifest placeholder. */
    private static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"com.belvonor.cloudphone\" android:versionName=\"" + OFFERED_NAME + "\"/>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
