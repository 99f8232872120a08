// Stand-in for the cloud service's RTMP ingest (part of the Backend stand-in): it accepts
// connections on the Backend's host, port 1935, and logs each one; it does not speak RTMP.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Rtmp {

    /** A stream path such as "/stream/<id>" when the client sends one (e.g. in its connect). */
    private static final Pattern PATH = Pattern.compile("/stream/[\\w-]+");

    static void register(Backend b) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(b.host, 1935));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "rtmp-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Logs the connection, any stream path the client names, and the close with its byte count. */
    private static void serve(Socket s) {
        String peer = s.getRemoteSocketAddress().toString();
        Backend.log("rtmp connect " + peer);
        long total = 0;
        boolean named = false;
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                Matcher m = PATH.matcher(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                if (!named && m.find()) {
                    named = true;
                    Backend.log("rtmp path " + m.group() + " " + peer);
                }
            }
        } catch (IOException ignored) {
            // The client went away; the close is logged below.
        }
        Backend.log("rtmp close " + peer + " bytes=" + total);
    }
}
