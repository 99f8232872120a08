package com.belvonor.cg.android.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.belvonor.cloudphone.StandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Drives the stand-in cloud phone (stubs/server/standin/CloudPhone) for the core tests, and gives
 * Robolectric the codecs a device has.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * What a device's MediaCodec does for the core: the H.264 decoder takes whole units (renders
     * to the Surface, no bytes out); the AAC decoder turns each ADTS frame into 1024 stereo PCM16
     * samples. The AAC encoder is Robolectric's default codec. The start command registers these too.
     */
    public static void registerCodecs(BiConsumer<String, byte[]> decoded) {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 0, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.accept("video/avc", unit);
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8 * 1024, 4096, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            decoded.accept("audio/mp4a-latm", frame);
            out.put(new byte[4096]);
        }));
    }

    /** A token the stand-in backend issued, from logging in as demo. */
    public static String token() throws Exception {
        return JsonParser.parseString(http("POST", "/api/tunny/token/get", "{\"username\":\"demo\",\"password\":\"demo1234\"}"))
                .getAsJsonObject().get("token").getAsString();
    }

    /** Sends server command type with the given JSON body on the live control connection. */
    public static void send(int type, String body) throws Exception {
        http("POST", "/standin/phone/send", "{\"type\":" + type + ",\"body\":" + body + "}");
    }

    /** Sets the stand-in's mode, e.g. {"heartbeat":false}. */
    public static void mode(String json) throws Exception {
        http("POST", "/standin/phone/mode", json);
    }

    /** The client messages the stand-in received, decoded ("type json"). */
    public static List<String> log() throws Exception {
        return Arrays.asList(new Gson().fromJson(http("GET", "/standin/phone/log", null), String[].class));
    }

    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + StandIn.HOST + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(method + " " + path + " -> " + c.getResponseCode());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A listener of the given interface that records each callback's name and arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(Class<T> type, Map<String, Object[]> calls, BiConsumer<String, Object[]> then) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object[] a = args == null ? new Object[0] : args;
            calls.put(m.getName(), a);
            if (then != null) {
                then.accept(m.getName(), a);
            }
            return null;
        });
    }

    /** The lifecycle owner a screen would be. */
    public static class Screen implements LifecycleOwner {
        public final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    static JsonObject json(String logLine) {
        return JsonParser.parseString(logLine.substring(logLine.indexOf(' ') + 1)).getAsJsonObject();
    }
}
