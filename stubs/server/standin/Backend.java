// Stand-in for the cloud service's HTTP API: a server that commands other machines, so it is not
// rebuilt. This plain HTTPS server keeps real state (users from stubs/server/users.json, the tokens
// it issued, phones and their status, uploaded files) and answers the app from it. It listens on
// the given loopback host only, port 443, with the self-signed certificate in stubs/server.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    public static final String DIR = "stubs/server/";
    public static final char[] STORE_PASSWORD = "standin".toCharArray();
    static final Gson GSON = new Gson();

    /** One user of users.json; times are "yyyy-MM-dd HH:mm:ss" or empty. */
    public static class User {
        public String username;
        public String password;
        public int user_id;
        public String start_time = "";
        public String end_time = "";
        public String today_expire_time = "";
        public boolean is_expire;
        /** Ids of the user's cloud phones; none given is one phone with the user's id. */
        public int[] phones;
        /** False: the phone's heartbeat answers its permission as JSON null. */
        public boolean permission = true;
    }

    /** A request as a route sees it. */
    public static class Call {
        public final HttpExchange exchange;
        public final Matcher path;
        public final byte[] body;

        Call(HttpExchange exchange, Matcher path, byte[] body) {
            this.exchange = exchange;
            this.path = path;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            JsonElement e = JsonParser.parseString(body.length == 0 ? "{}" : text());
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    public interface Route {
        /** Returns the status code and body to send; body may be null. */
        Object[] handle(Call call) throws IOException;
    }

    private static class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, Pattern pattern, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.route = route;
        }
    }

    public final String host;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** token -> username. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Entry> routes = new ArrayList<>();

    public Backend(String host) throws IOException {
        this.host = host;
        for (User u : GSON.fromJson(new String(Files.readAllBytes(Paths.get(DIR + "users.json")), StandardCharsets.UTF_8), User[].class)) {
            users.put(u.username, u);
        }
        Accounts.register(this);
        FileServer.register(this);
        CloudPhone.register(this);
        Phones.register(this);
        Mine.register(this);
        Rtmp.register(this);
    }

    public void route(String method, String pathRegex, Route route) {
        routes.add(new Entry(method, Pattern.compile(pathRegex), route));
    }

    public static Object[] reply(int code, Object body) {
        return new Object[]{code, body};
    }

    public String issueToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    /** The user of an "Authorization: JWT <token>" header, or null when the token is unknown. */
    public User user(Call call) {
        String auth = call.header("Authorization");
        String name = auth == null ? null : tokens.get(auth.replaceFirst("^JWT ", ""));
        return name == null ? null : users.get(name);
    }

    public static void log(String line) {
        System.out.println("[standin] " + line);
        System.out.flush();
    }

    public void start() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "standin.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Object[] result = null;
        try {
            for (Entry e : routes) {
                Matcher m = e.pattern.matcher(path);
                if (e.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    result = e.route.handle(new Call(exchange, m, body));
                    break;
                }
            }
            if (result == null) {
                result = reply(404, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = reply(500, null);
        }
        int code = (Integer) result[0];
        Object out = result[1];
        byte[] bytes = out == null ? new byte[0]
                : out instanceof byte[] ? (byte[]) out
                : (out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + path + " -> " + code);
        if (!(out instanceof byte[])) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the stand-in on args[0] (default 127.0.0.1) and prints "READY" once it listens. */
    public static void main(String[] args) throws Exception {
        new Backend(args.length > 0 ? args[0] : "127.0.0.1").start();
        log("READY");
    }
}
