// Stand-in for the remote cloud phone's streaming service (part of the Backend stand-in; the real
// one runs in a data centre). It speaks the protocol as the client's core package writes it: a
// control port (TLV frames, the handshake checked against the tokens the Backend issued, AES
// after it, heartbeat replies, server commands on demand) that also takes JPEG uploads, and a
// data port for the video channel (negotiation, then H.264 from Media) and the audio channel
// (negotiation, then silent AAC; it reads the microphone frames the client sends up). Every client
// message is logged decoded and kept for GET /standin/phone/log.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CloudPhone {

    /** Control channel and JPEG upload (the phone list's control_port). */
    public static final int CONTROL_PORT = 9100;
    /** Video and audio channels (the phone list's data_port). */
    public static final int DATA_PORT = 9101;
    /** The key constant the client uses (TCPLongConnection); AES/ECB/PKCS5 equals its PKCS7. */
    private static final SecretKeySpec KEY = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII), "AES");

    private final Backend b;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** The control connection whose handshake succeeded last; server commands go there. */
    private volatile DataOutputStream control;
    private volatile boolean answerHeartbeat = true;

    private CloudPhone(Backend b) {
        this.b = b;
    }

    static void register(Backend b) throws IOException {
        CloudPhone phone = new CloudPhone(b);
        phone.listen(CONTROL_PORT, phone::control);
        phone.listen(DATA_PORT, phone::data);
        // {"type":23,"body":{...}}: sends that server command on the live control connection.
        b.route("POST", "/standin/phone/send", call -> {
            JsonObject req = call.json();
            DataOutputStream out = phone.control;
            if (!req.has("type")) {
                return Backend.reply(400, "{\"detail\":\"type missing\"}");
            }
            if (out == null) {
                return Backend.reply(409, "{\"detail\":\"no control connection\"}");
            }
            JsonElement body = req.get("body");
            phone.send(out, req.get("type").getAsInt(), body == null || body.isJsonNull() ? new byte[0]
                    : (body.isJsonPrimitive() ? body.getAsString() : body.toString()).getBytes(StandardCharsets.UTF_8));
            return Backend.reply(200, null);
        });
        b.route("GET", "/standin/phone/log", call -> {
            synchronized (phone.log) {
                return Backend.reply(200, new ArrayList<>(phone.log));
            }
        });
        // {"heartbeat":false} stops answering heartbeats, {"heartbeat":true} resumes.
        b.route("POST", "/standin/phone/mode", call -> {
            JsonObject req = call.json();
            if (req.has("heartbeat")) {
                phone.answerHeartbeat = req.get("heartbeat").getAsBoolean();
            }
            return Backend.reply(200, null);
        });
    }

    private void log(String line) {
        log.add(line);
        Backend.log("phone " + line);
    }

    private interface Session {
        void run(DataInputStream in, DataOutputStream out) throws Exception;
    }

    private void listen(int port, Session session) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(b.host));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    new Thread(() -> {
                        try (Socket c = s) {
                            session.run(new DataInputStream(c.getInputStream()), new DataOutputStream(c.getOutputStream()));
                        } catch (EOFException | SocketException e) {
                            log("port " + port + ": the client closed the connection");
                        } catch (Exception e) {
                            log("port " + port + " closed: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "cloud-phone-" + port);
        t.setDaemon(true);
        t.start();
    }

    private static byte[] readPlain(DataInputStream in, int[] type) throws IOException {
        type[0] = in.readUnsignedShort();
        byte[] value = new byte[in.readUnsignedShort()];
        in.readFully(value);
        return value;
    }

    private void control(DataInputStream in, DataOutputStream out) throws Exception {
        int[] type = new int[1];
        byte[] value = readPlain(in, type);
        if (type[0] == 36) {
            jpeg(in, value);
            return;
        }
        String json = new String(value, StandardCharsets.UTF_8);
        log(type[0] + " " + json);
        if (type[0] != 1) {
            return;
        }
        JsonObject auth = JsonParser.parseString(json).getAsJsonObject();
        boolean ok = b.tokens.containsKey(text(auth, "Token"));
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("Code", ok ? "200" : "401");
        reply.put("Dscr", ok ? "OK" : "token invalid");
        reply.put("UserId", text(auth, "UserId"));
        reply.put("SessionId", UUID.randomUUID().toString());
        reply.put("Width", String.valueOf(Media.WIDTH));
        reply.put("Height", String.valueOf(Media.HEIGHT));
        byte[] r = Backend.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(ByteBuffer.allocate(4 + r.length).putShort((short) 2).putShort((short) r.length).put(r).array());
        }
        if (!ok) {
            log("handshake refused");
            in.read();
            return;
        }
        control = out;
        try {
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                try {
                    frame = cipher(Cipher.DECRYPT_MODE, frame);
                } catch (GeneralSecurityException e) {
                    // sent before the client had the key: framed as encrypted, body plain
                }
                int t = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
                // the value is as long as the frame's own length field says, as in the plain frames
                int n = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                log(t + " " + new String(frame, 4, n, StandardCharsets.UTF_8));
                if (t == 16 && answerHeartbeat) {
                    send(out, 17, new byte[0]);
                }
            }
        } finally {
            if (control == out) {
                control = null;
            }
        }
    }

    private void send(DataOutputStream out, int type, byte[] body) throws IOException {
        byte[] frame = ByteBuffer.allocate(4 + body.length).putShort((short) type).putShort((short) body.length).put(body).array();
        try {
            frame = cipher(Cipher.ENCRYPT_MODE, frame);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        synchronized (out) {
            out.writeShort(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    private static byte[] cipher(int mode, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, KEY);
        return c.doFinal(data);
    }

    /** Type 36 packets: a flag byte (1 = last) and up to 10240 bytes of the picture each. */
    private void jpeg(DataInputStream in, byte[] first) throws IOException {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        int[] type = {36};
        int packets = 0;
        for (byte[] v = first; ; v = readPlain(in, type)) {
            packets++;
            picture.write(v, 1, v.length - 1);
            if (v[0] == 1) {
                break;
            }
        }
        byte[] p = picture.toByteArray();
        log("36 jpeg " + p.length + " bytes in " + packets + " packets" + (p.length > 2 && (p[0] & 0xFF) == 0xFF && (p[1] & 0xFF) == 0xD8 ? "" : " (no JPEG header)"));
    }

    private void data(DataInputStream in, DataOutputStream out) throws Exception {
        int[] type = new int[1];
        String json = new String(readPlain(in, type), StandardCharsets.UTF_8);
        log("data " + json);
        JsonObject neg = JsonParser.parseString(json).getAsJsonObject();
        if (!b.tokens.containsKey(text(neg, "Token"))) {
            log("data channel refused: unknown token");
            return;
        }
        int channel = neg.has("ChannelType") ? neg.get("ChannelType").getAsInt() : 0;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("UserId", text(neg, "UserId"));
        reply.put("ChannelType", channel);
        if (channel == 1) {
            reply.put("Width", Media.WIDTH);
            reply.put("Height", Media.HEIGHT);
        }
        byte[] r = Backend.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + r.length).putShort((short) 1).putShort((short) r.length).put(r).array());
        if (channel == 1) {
            video(out);
        } else if (channel == 2) {
            Thread mic = new Thread(() -> microphone(in));
            mic.start();
            audio(out);
        }
    }

    /** 10 frames a second: SPS, PPS and an IDR picture every 5 s, skip pictures between, a keep-alive each second. */
    private void video(DataOutputStream out) throws IOException, InterruptedException {
        int sent = 0;
        for (int tick = 0, frameNum = 0; ; tick++) {
            byte[] packet;
            if (tick % 50 == 0) {
                packet = Media.join(Media.config(), Media.idr(tick / 50 & 1));
                frameNum = 0;
            } else if (tick % 10 == 5) {
                packet = new byte[0];
            } else {
                packet = Media.skip(++frameNum);
            }
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(packet.length).array());
            out.write(packet);
            out.flush();
            if (sent++ == 0) {
                log("video streaming " + Media.WIDTH + "x" + Media.HEIGHT + " H.264");
            }
            Thread.sleep(100);
        }
    }

    /** Silent 44.1 kHz stereo AAC at its real rate: 1024 samples a frame. */
    private void audio(DataOutputStream out) throws IOException, InterruptedException {
        byte[] frame = Media.silentAac();
        byte[] len = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frame.length).array();
        log("audio streaming AAC " + Media.adts(frame));
        long start = System.nanoTime();
        for (long n = 1; ; n++) {
            out.write(len);
            out.write(frame);
            out.flush();
            long due = start + n * 1024 * 1_000_000_000L / 44100;
            long wait = (due - System.nanoTime()) / 1_000_000;
            if (wait > 0) {
                Thread.sleep(wait);
            }
        }
    }

    /** The client's recording: u32 LE length, one AAC frame; logs the first and every 50th. */
    private void microphone(DataInputStream in) {
        try {
            for (int n = 1; ; n++) {
                byte[] len = new byte[4];
                in.readFully(len);
                byte[] frame = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(frame);
                if (n % 50 == 1) {
                    String adts = Media.adts(frame);
                    log("microphone frame " + n + ": " + frame.length + " bytes, " + (adts == null ? "no ADTS header" : "AAC " + adts));
                }
            }
        } catch (IOException e) {
            // the client closed the audio channel
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
