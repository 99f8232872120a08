// Stand-in for SiliCompressor (com.iceteck.silicompressorr): plain, no served package transcodes video here, so "compressing" copies the video into the destination dir.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public final class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /**
     * Copies srcPath to destDir/VIDEO_&lt;timestamp&gt;.mp4 (creating destDir) and returns the
     * copy's path; size and bitrate are not applied. An empty source path is a
     * URISyntaxException; an I/O failure is a RuntimeException wrapping the IOException.
     */
    public String compressVideo(String srcPath, String destDir, int outWidth, int outHeight,
            int bitrate) throws URISyntaxException {
        if (srcPath == null || srcPath.isEmpty()) {
            throw new URISyntaxException(String.valueOf(srcPath), "empty video path");
        }
        File dir = new File(destDir);
        File out = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir);
            }
            long now = System.currentTimeMillis();
            out = new File(dir, "VIDEO_" + now + ".mp4");
            for (int i = 1; out.exists(); i++) {
                out = new File(dir, "VIDEO_" + now + "_" + i + ".mp4");
            }
            try (InputStream in = new FileInputStream(srcPath);
                    OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            if (out != null) {
                out.delete();
            }
            throw new RuntimeException("Video copy failed: " + e.getMessage(), e);
        }
    }
}
