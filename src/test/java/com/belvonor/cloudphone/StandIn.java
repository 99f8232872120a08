package com.belvonor.cloudphone;

import android.content.Context;

import com.belvonor.cloudphone.utils.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the stand-in backend (stubs/server) once per test JVM, in its own JVM, and points the
 * app's host setting at it. Its output lines are kept so tests can read what it received.
 */
public final class StandIn {

    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");

    private StandIn() {
    }

    /** Starts the stand-in if this JVM has not yet, and sets pref current_http_ip to its host. */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> start(Context context) throws Exception {
        // Robolectric loads test classes once per sandbox, so the shared state lives in the
        // system properties, which every class loader sees.
        List<String> log = (List<String>) System.getProperties().get("standin.log");
        if (log == null) {
            // Copied on each line, so a test may stream it while the stand-in writes to it.
            log = new CopyOnWriteArrayList<>();
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", cp, "standin.Backend", HOST).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = out.readLine()) != null && !line.endsWith("READY"); ) {
                System.out.println(line);
            }
            if (!p.isAlive()) {
                throw new IllegalStateException("the stand-in backend did not start");
            }
            List<String> lines = log;
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                        System.out.println(line);
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            System.getProperties().put("standin.log", log);
        }
        PreferenceUtil.put(context, "current_http_ip", HOST);
        return log;
    }
}
