// Stand-in for the cloud service's file server (part of the Backend stand-in): chunked uploads and downloads.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileServer {

    static final Path ROOT = Paths.get("target", "standin-files");

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /** An upload that has not reached its Size yet; its bytes go to a ".part" file. */
    private static class Upload {
        final String uuid;
        final String name;
        final long size;
        final MessageDigest md5;
        final Path part;
        long received;

        Upload(String uuid, String name, long size) throws IOException {
            this.uuid = uuid;
            this.name = name;
            this.size = size;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            part = ROOT.resolve(uuid).resolve(name + ".part");
            Files.createDirectories(part.getParent());
        }
    }

    static void register(Backend b) {
        Map<String, Upload> uploads = new ConcurrentHashMap<>();

        // Headers: Md5 and Size of the whole file, uuid "0" for the first chunk, then the uuid of
        // the 202 reply. Every chunk is appended; the reply is 202 until Size bytes are in.
        b.route("PUT", "/api/whale/fileserver/([^/]+)/upload", call -> {
            if (b.user(call) == null) {
                return Backend.reply(401, "{\"detail\":\"身份认证信息未提供或已过期\"}");
            }
            String name = call.path.group(1);
            String md5 = call.header("Md5");
            String uuid = call.header("uuid");
            long size;
            try {
                size = Long.parseLong(call.header("Size"));
            } catch (RuntimeException e) {
                return Backend.reply(400, "{\"detail\":\"Size 缺失或无效\"}");
            }
            byte[] chunk = part(call.header("Content-Type"), call.body);
            if (md5 == null || uuid == null || chunk == null || name.equals(".") || name.equals("..")) {
                return Backend.reply(400, "{\"detail\":\"请求格式错误\"}");
            }
            Upload u;
            if (uuid.equals("0")) {
                u = new Upload(UUID.randomUUID().toString().replace("-", ""), name, size);
                uploads.put(u.uuid, u);
            } else {
                u = uploads.get(uuid);
                if (u == null) {
                    return Backend.reply(400, "{\"detail\":\"未知的 uuid\"}");
                }
            }
            synchronized (u) {
                try (OutputStream out = Files.newOutputStream(u.part, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    out.write(chunk);
                }
                u.md5.update(chunk);
                u.received += chunk.length;
                Backend.log("upload chunk " + u.name + " uuid=" + u.uuid + " bytes=" + chunk.length + " total=" + u.received + "/" + u.size);
                if (u.received < u.size) {
                    return Backend.reply(202, result(b, u, null, 202));
                }
                uploads.remove(u.uuid);
                String actual = hex(u.md5.digest());
                if (u.received > u.size || !actual.equalsIgnoreCase(md5)) {
                    Files.deleteIfExists(u.part);
                    Backend.log("upload rejected " + u.name + " size=" + u.received + " md5=" + actual + " expected " + u.size + "/" + md5);
                    return Backend.reply(400, "{\"detail\":\"文件大小或 MD5 校验不一致\"}");
                }
                Files.move(u.part, u.part.resolveSibling(u.name), StandardCopyOption.REPLACE_EXISTING);
                Backend.log("upload complete " + u.name + " size=" + u.received + " md5=" + actual);
                return Backend.reply(200, result(b, u, actual, 200));
            }
        });

        // The download_link of a finished upload.
        b.route("GET", "/files/([^/]+)/(.+)", call -> {
            Path file = ROOT.resolve(call.path.group(1)).resolve(call.path.group(2)).normalize();
            if (!file.startsWith(ROOT) || !Files.isRegularFile(file) || file.toString().endsWith(".part")) {
                return Backend.reply(404, null);
            }
            return Backend.reply(200, Files.readAllBytes(file));
        });
    }

    /**
     * The reply the app reads as UploadResponse; md5 is null while the upload is not complete,
     * which leaves file_md5 and download_link empty. UploadResponse.status is an int, so status
     * is the HTTP code rather than a word.
     */
    private static Map<String, Object> result(Backend b, Upload u, String md5, int status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("file_md5", md5 == null ? "" : md5);
        try {
            m.put("download_link", md5 == null ? "" : "https://" + b.host + ":443/files/" + u.uuid + "/"
                    + URLEncoder.encode(u.name, "UTF-8").replace("+", "%20"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        m.put("uuid", u.uuid);
        m.put("status", status);
        return m;
    }

    /** The content of the single part of a multipart body, or null when it is not one. */
    static byte[] part(String contentType, byte[] body) {
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !contentType.startsWith("multipart/") || !m.find()) {
            return null;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int first = indexOf(body, delimiter, 0);
        int start = first < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), first);
        if (start < 0) {
            return null;
        }
        start += 4;
        int end = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), start);
        if (end < 0) {
            return null;
        }
        byte[] out = new byte[end - start];
        System.arraycopy(body, start, out, 0, out.length);
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
