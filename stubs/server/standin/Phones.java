// Stand-in for the cloud service's phone endpoints (part of the Backend stand-in): each user's
// phones, their status and connection, the user's permissions and plan expiry, and push tokens.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class Phones {

    /** Ports of the stand-in cloud phone that every phone of the stand-in points to. */
    static final int CONTROL_PORT = CloudPhone.CONTROL_PORT;
    static final int DATA_PORT = CloudPhone.DATA_PORT;
    /** A started phone answers "waiting" for this long before it is "connected" again. */
    static final long BOOT_MILLIS = 2000;

    /** One cloud phone of a user. */
    static class Phone {
        final int id;
        final String name;
        String status = "running";
        long bootedAt;
        /** What the app last reported: connect, disconnect or heartbeat. */
        String client = "";

        Phone(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** connected when running and booted, waiting while booting, else disconnected. */
        String connection() {
            if (!status.equals("running")) {
                return "disconnected";
            }
            return System.currentTimeMillis() < bootedAt + BOOT_MILLIS ? "waiting" : "connected";
        }
    }

    static void register(Backend b) {
        Map<Integer, Phone> phones = new ConcurrentHashMap<>();
        Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>();

        b.route("GET", "/api/mule/my_phones", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            List<Object> list = new ArrayList<>();
            for (Phone p : phones(phones, u)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", String.valueOf(p.id));
                m.put("intranet_ip", b.host);
                m.put("phone_status", p.status);
                m.put("current_connection_status", p.connection());
                m.put("control_extranet_port", CONTROL_PORT);
                m.put("data_extranet_port", DATA_PORT);
                m.put("phone_name", p.name);
                m.put("phone_type", "android");
                m.put("gateway_address", "");
                m.put("gateway_port", 0);
                list.add(m);
            }
            return Backend.reply(200, list);
        });

        b.route("GET", "/api/mule/phones/([^/]+)/status/check", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            Phone p = phone(phones, u, call.path.group(1));
            if (p == null) {
                return Backend.reply(404, "{\"detail\":\"未找到云手机\"}");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.id);
            m.put("name", p.name);
            m.put("status", p.status);
            m.put("extranet_ip", b.host);
            m.put("control_port", CONTROL_PORT);
            m.put("data_port", DATA_PORT);
            m.put("gateway_address", "");
            m.put("gateway_port", 0);
            m.put("current_connection_status", p.connection());
            return Backend.reply(200, m);
        });

        // The app's connect, disconnect and heartbeat; a heartbeat is answered with the user's
        // permissions and, for a user with a plan, its expiry.
        b.route("POST", "/api/mule/my_phones/([^/]+)/action", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            Phone p = phone(phones, u, call.path.group(1));
            String action = call.json().has("action") ? call.json().get("action").getAsString() : "";
            if (p == null) {
                return Backend.reply(404, "{\"detail\":\"未找到云手机\"}");
            }
            if (!action.matches("connect|disconnect|heartbeat")) {
                return Backend.reply(400, "{\"detail\":\"未知操作\"}");
            }
            p.client = action;
            Backend.log("phone " + p.id + " " + action + " by " + u.username);
            if (action.equals("heartbeat") && !u.permission) {
                return Backend.reply(200, "{\"permission\":null}");
            }
            Map<String, Object> m = new LinkedHashMap<>();
            if (action.equals("heartbeat")) {
                m.put("permission", permission());
                if (!u.today_expire_time.isEmpty()) {
                    m.put("today_expire_time", u.today_expire_time);
                }
            }
            return Backend.reply(200, m);
        });

        // Stop and start of the phone itself.
        b.route("POST", "/api/mule/phones/([^/]+)/action", call -> {
            Backend.User u = b.user(call);
            if (u == null) {
                return unauthorized();
            }
            Phone p = phone(phones, u, call.path.group(1));
            String action = call.json().has("action") ? call.json().get("action").getAsString() : "";
            if (p == null) {
                return Backend.reply(404, "{\"detail\":\"未找到云手机\"}");
            }
            if (action.equals("stop")) {
                p.status = "stopped";
            } else if (action.equals("start")) {
                p.status = "running";
                p.bootedAt = System.currentTimeMillis();
            } else {
                return Backend.reply(400, "{\"detail\":\"未知操作\"}");
            }
            Backend.log("phone " + p.id + " " + action + " -> " + p.status);
            return Backend.reply(200, null);
        });

        b.route("GET", "/api/mule/user_action_permissions/client", call ->
                b.user(call) == null ? unauthorized() : Backend.reply(200, permission()));

        b.route("POST", "/api/mule/notification_push/machine_token", call -> {
            Backend.User u = b.user(call);
            String token = call.json().has("machine_token") ? call.json().get("machine_token").getAsString() : "";
            if (u == null) {
                return unauthorized();
            }
            if (token.isEmpty()) {
                return Backend.reply(400, "{\"detail\":\"machine_token 缺失\"}");
            }
            pushTokens.computeIfAbsent(u.username, n -> ConcurrentHashMap.newKeySet()).add(token);
            Backend.log("push token of " + u.username + ": " + token);
            return Backend.reply(200, "{}");
        });

        b.route("POST", "/api/mule/notification_push/cancel_machine_token", call -> {
            Backend.User u = b.user(call);
            String token = call.json().has("machine_token") ? call.json().get("machine_token").getAsString() : "";
            if (u == null) {
                return unauthorized();
            }
            Set<String> set = pushTokens.get(u.username);
            if (set == null || !set.remove(token)) {
                return Backend.reply(404, "{\"detail\":\"未注册的 machine_token\"}");
            }
            Backend.log("push token of " + u.username + " cancelled: " + token);
            return Backend.reply(200, "{}");
        });
    }

    /** The user's phones (users.json's "phones" ids, else one with the user's id), made on first use. */
    private static List<Phone> phones(Map<Integer, Phone> phones, Backend.User u) {
        List<Phone> mine = new ArrayList<>();
        for (int id : u.phones != null ? u.phones : new int[]{u.user_id}) {
            mine.add(phones.computeIfAbsent(id, n -> new Phone(id, "云手机" + id)));
        }
        return mine;
    }

    /** The user's phone with this id, or null. */
    private static Phone phone(Map<Integer, Phone> phones, Backend.User u, String id) {
        return phones(phones, u).stream().filter(p -> String.valueOf(p.id).equals(id)).findFirst().orElse(null);
    }

    /** Every user of the stand-in may take screenshots and upload files, media and apps. */
    private static Map<String, Object> permission() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("screenshot", true);
        m.put("file_upload", true);
        m.put("media_upload", true);
        m.put("upload_app", true);
        return m;
    }

    private static Object[] unauthorized() {
        return Backend.reply(401, "{\"detail\":\"身份认证信息未提供或已过期\"}");
    }
}
